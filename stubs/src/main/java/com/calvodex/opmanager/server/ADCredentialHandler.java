// Stand-in for the host product's store of AD authorisation scopes: for each AD domain, filter,
// module and category, a list of ids, kept serialised in memory as the host keeps it in a blob.
package com.calvodex.opmanager.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ADCredentialHandler {

    private static final ADCredentialHandler INSTANCE = new ADCredentialHandler();

    private static class Entry {
        long domainId;
        long filterId;
        int module;
        int category;
        byte[] ids;
    }

    private final List<Entry> entries = new CopyOnWriteArrayList<>();

    public static ADCredentialHandler getInstance() {
        return INSTANCE;
    }

    public void addADAuthConfig(long domainId, long filterId, int module, int category, Long[] ids) throws IOException {
        Entry entry = new Entry();
        entry.domainId = domainId;
        entry.filterId = filterId;
        entry.module = module;
        entry.category = category;
        entry.ids = serialize(ids);
        entries.add(entry);
    }

    public void updateADAuthConfig(long domainId, long filterId, int module, int category, Long[] ids) throws IOException {
        entries.removeIf(e -> e.domainId == domainId && e.filterId == filterId && e.module == module && e.category == category);
        addADAuthConfig(domainId, filterId, module, category, ids);
    }

    public void deleteADAuthConfig(long domainId, long filterId) {
        entries.removeIf(e -> e.domainId == domainId && e.filterId == filterId);
    }

    /** The ids of a domain's filter for a module, by category, each as a stream holding a Long[]. */
    public HashMap getADAuthConfig(long domainId, long filterId, int module) throws IOException {
        HashMap result = new HashMap();
        for (Entry e : entries) {
            if (e.domainId == domainId && e.filterId == filterId && e.module == module) {
                result.put(e.category, new ObjectInputStream(new ByteArrayInputStream(e.ids)));
            }
        }
        return result;
    }

    /** Every domain's ids of a module and category: domain id to groupIds, filterID and category. */
    public ArrayList<HashMap<Long, HashMap>> getADAuthConfig(int module, int category) throws IOException {
        ArrayList<HashMap<Long, HashMap>> result = new ArrayList<>();
        for (Entry e : entries) {
            if (e.module == module && e.category == category) {
                HashMap details = new HashMap();
                details.put("groupIds", new ObjectInputStream(new ByteArrayInputStream(e.ids)));
                details.put("filterID", e.filterId);
                details.put("category", e.category);
                HashMap<Long, HashMap> map = new HashMap<>();
                map.put(e.domainId, details);
                result.add(map);
            }
        }
        return result;
    }

    private static byte[] serialize(Long[] ids) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(ids);
        }
        return bytes.toByteArray();
    }
}
