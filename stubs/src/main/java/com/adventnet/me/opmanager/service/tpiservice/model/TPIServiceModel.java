// Stand-in for the host product's help desk service settings.
package com.adventnet.me.opmanager.service.tpiservice.model;

public class TPIServiceModel {

    private final String serverURL;
    private final String apikey;
    private final String productName;

    public TPIServiceModel(String serverURL, String apikey, String productName) {
        this.serverURL = serverURL;
        this.apikey = apikey;
        this.productName = productName;
    }

    public String getServerURL() {
        return serverURL;
    }

    public String getApikey() {
        return apikey;
    }

    public String getProductName() {
        return productName;
    }
}
