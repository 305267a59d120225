/*
 * Maps each service name to a flag for whether a RESTful call is triggered; only config is false.
 */
package com.tibco.om.configclient.rest;

public enum RESTFulCallDecider {
     orch(true), aopd(true), auth(true), dataservice(true), tmf(true),catalog(true),config(false),
     opes(true),migration(true);

    private boolean triggerRESTfulCall;

    RESTFulCallDecider(boolean triggerRESTfulCall) {
        this.triggerRESTfulCall = triggerRESTfulCall;
    }

    public boolean isTriggerRESTfulCall() {
        return triggerRESTfulCall;
    }
}
