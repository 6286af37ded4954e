package com.selvolix.utils;

/**
 * Creates the buffers of an AsyncLogFile.
 */
interface MkvBufferFactory {

	MkvDataOutput createBuffer(int size);
}
