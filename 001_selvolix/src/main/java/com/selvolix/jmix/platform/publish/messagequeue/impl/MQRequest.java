package com.selvolix.jmix.platform.publish.messagequeue.impl;

import com.selvolix.jmix.platform.publish.IPublishableFunctionRequest;

/**
 * A function request dispatched to a supplier, with the call id its puts are checked against.
 */
final class MQRequest {

    private final int id;
    private final IPublishableFunctionRequest request;

    MQRequest(int id, IPublishableFunctionRequest request) {
        this.id = id;
        this.request = request;
    }

    int getId() {
        return id;
    }

    IPublishableFunctionRequest getRequest() {
        return request;
    }
}
