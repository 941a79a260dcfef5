/*
 * Moves IP resource DataObjects from the callers of addDataCheckQueSize to a single daemon worker
 * thread, which getInstance starts together with the first instance. The worker stores the objects
 * one at a time, in the order they were queued. The bounded queue is the only state that callers
 * and the worker share.
 */
package com.adventnet.netutils.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores found IP resources one after the other on a thread of its own. An address already in
 * IPResources gets the new values; a new one is added with its OpUtilsResources row. When the
 * queue is full, the one adding waits.
 */
public class IPResPersistQue implements Runnable {

	private static final Logger LOGGER = Logger.getLogger(IPResPersistQue.class.getName());
	private static IPResPersistQue instance;

	private final BlockingQueue<DataObject> queue = new LinkedBlockingQueue<DataObject>(1000);

	public static synchronized IPResPersistQue getInstance() {
		if (instance == null) {
			instance = new IPResPersistQue();
			Thread worker = new Thread(instance, "IPResPersistQue");
			worker.setDaemon(true);
			worker.start();
		}
		return instance;
	}

	public void addDataCheckQueSize(DataObject ipResDataObj) throws InterruptedException {
		queue.put(ipResDataObj);
	}

	@Override
	public void run() {
		while (true) {
			try {
				// An interrupt of the worker is the only way out of this loop. Any other failure
				// is logged and costs only that one object, and the worker goes on to the next.
				persist(queue.take());
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Could not store the IP resources", e);
			}
		}
	}

	void persist(DataObject ipResDataObj) throws Exception {
		Row ipRow = ipResDataObj.getRow("IPResources");
		// An object without an IPResources row is dropped without being stored.
		if (ipRow == null) {
			return;
		}
		// Matching is by IPADDRESS alone, so a row found by an earlier scan is updated instead of
		// being added a second time.
		Criteria criteria = new Criteria(new Column("IPResources", "IPADDRESS"), ipRow.get("IPADDRESS"), QueryConstants.EQUAL);
		DataObject existing = DataAccess.get("IPResources", criteria);
		Row stored = existing.getRow("IPResources");
		if (stored == null) {
			DataAccess.add(ipResDataObj);
			return;
		}
		Iterator columns = ipRow.getColumns().iterator();
		while (columns.hasNext()) {
			String column = (String) columns.next();
			Object value = ipRow.get(column);
			// Null values are skipped, so a sparse new row does not blank columns that are already
			// stored. RESOURCEID is never copied, so the stored row keeps its own id and its link
			// to OpUtilsResources.
			if (value != null && !column.equalsIgnoreCase("RESOURCEID")) {
				stored.set(column, value);
			}
		}
		existing.updateRow(stored);
		DataAccess.update(existing);
	}
}
