package com.selvolix.utils;

import com.selvolix.mkv.Mkv;

/**
 * Creates MkvDataOutput buffers of the given size for one Mkv.
 */
class DefaultBufferFactory implements MkvBufferFactory {

	private final Mkv mkv;

	DefaultBufferFactory(Mkv mkv) {
		this.mkv = mkv;
	}

	@Override
	public MkvDataOutput createBuffer(int size) {
		return new MkvDataOutput(size, mkv);
	}
}
