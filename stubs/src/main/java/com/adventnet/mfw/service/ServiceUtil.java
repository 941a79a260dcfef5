// Stand-in for the framework's service registry: services are created and started in the order
// the start gives, looked up by name, and stopped in reverse order. The framework's own work engine
// service is always there.
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;
import com.adventnet.workengine.service.WorkEngineService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceUtil {
    private static final Logger LOGGER = Logger.getLogger(ServiceUtil.class.getName());
    private static final Map<String, Object> SERVICES = new LinkedHashMap<>();

    /** Registers a service object by name; a Service is created and started first. */
    public static void start(String name, Object service, DataObject serviceDO) throws Exception {
        if (service instanceof Service) {
            ((Service) service).create(serviceDO);
            ((Service) service).start();
        }
        synchronized (SERVICES) {
            SERVICES.put(name, service);
        }
        LOGGER.info("Service " + name + " started");
    }

    public static Object lookup(String name) throws Exception {
        if ("WorkEngineService".equals(name)) {
            return WorkEngineService.getInstance();
        }
        synchronized (SERVICES) {
            Object service = SERVICES.get(name);
            if (service == null) {
                throw new Exception("Service " + name + " is not running");
            }
            return service;
        }
    }

    /** Stops and destroys the started services, the last started first. */
    public static void stopAll() {
        List<Object> services;
        synchronized (SERVICES) {
            services = new ArrayList<>(SERVICES.values());
            SERVICES.clear();
        }
        Collections.reverse(services);
        for (Object service : services) {
            if (service instanceof Service) {
                try {
                    ((Service) service).stop();
                    ((Service) service).destroy();
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Stopping " + service, e);
                }
            }
        }
    }
}
