// Stand-in for the host product's hook through which a module files the scopes of an AD domain.
package com.calvodex.opmanager.server;

import java.util.List;
import java.util.Map;

public interface ADScopeHandler {

    void addADAuthConfig(Map paramsMap, long domainId, List filterIds) throws Exception;
}
