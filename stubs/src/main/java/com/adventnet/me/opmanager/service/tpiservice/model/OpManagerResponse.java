// Stand-in for the host product's help desk reply.
package com.adventnet.me.opmanager.service.tpiservice.model;

public class OpManagerResponse {

    private final String content;

    public OpManagerResponse(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
