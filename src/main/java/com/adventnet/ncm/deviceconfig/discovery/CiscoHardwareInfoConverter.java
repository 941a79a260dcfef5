package com.adventnet.ncm.deviceconfig.discovery;

import com.adventnet.nms.topo.mapper.DataTypeConverter;
import com.adventnet.nms.topo.mapper.MapperException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This converter is used to convert between different units of measurement.
 * <p>
 * In the map a dataTypeConverter is specified. The data type converter should
 * take the Data Object of the newly discovered resource and set the memory size
 * fields in the Cisco Router/Switch row.
 */

public class CiscoHardwareInfoConverter implements DataTypeConverter {
  private static Logger logger = Logger.getLogger(CiscoHardwareInfoConverter.class.getName());

  /**
   * This method reads the hardware values given in the property map and
   * sets various hardware information fields accordingly.
   * 
   * @param resourceDO
   *          the Data Object of the newly found resource
   * @param prop
   *          map with the OiD name/resulting field as key and the value
   * @param relRow
   *          the relation row in which relationship between the OiD name and the
   *          resulting DB field identified by converterID is specified
   * @param converterRow
   *          the converter row in the table where converter ID is specified
   * @return boolean always true; errors are only logged
   */
  public boolean convertData(DataObject resourceDO, HashMap prop, Row relRow,
      Row converterRow) throws MapperException {

    // Every exception is caught and logged at INFO, including a ClassCastException from a
    // non-Integer value or a NullPointerException from a null DISPLAYTYPE; rows already changed
    // keep their new values.
    try {
      logger.log(Level.FINEST, "convertData called in CiscoHardwareInfoConverter");
      logger.log(Level.FINEST, "DataObject is : " + resourceDO);
      logger.log(Level.FINEST, "Prop is : " + prop);

      // Each value must be an Integer or the cast throws; a null value leaves the matching field
      // untouched.
      Integer processorRam = (Integer) prop.get("PROCESSORRAM");
      Integer nvRamSize = (Integer) prop.get("NVRAMSIZE");
      Integer flashSize = (Integer) prop.get("FLASHSIZE");
      Integer configRegister = (Integer) prop.get("CONFIGREGISTER");

      Iterator i = resourceDO.getRows("Resources");
      while (i.hasNext()) {
        Row r = (Row) i.next();
        logger.log(Level.FINEST, "Resource Row is : " + r);

        Object resourceId = r.get("RESOURCEID");
        logger.log(Level.FINEST, "Resource Id : " + resourceId);

        String displayType = (String) r.get("DISPLAYTYPE");
        logger.log(Level.FINEST, "Display Type : " + displayType);

        Iterator g;
        // Only CiscoRouter and CiscoSwitch resources are changed; any other display type is
        // skipped.
        if (displayType.equals("CiscoRouter")) {
          g = resourceDO.getRows("CiscoRouter");

          while (g.hasNext()) {

            Row row = (Row) g.next();

            // CPUREVISION is set only for routers; switch rows never get it.
            String chassisVersion = (String) prop.get("CHASSISVERSION");
            if (chassisVersion != null) {
              row.set("CPUREVISION", chassisVersion);
            }

            if (processorRam != null) {
              // Integer division truncates, e.g. 1536 gives "1KB" and anything below 1024 gives
              // "0KB".
              int processorRamInKB = (processorRam.intValue() / 1024);
              row.set("DRAMSIZE", processorRamInKB + "KB");
            }

            if (nvRamSize != null) {
              int nvRamInKB = (nvRamSize.intValue() / 1024);
              row.set("NVRAMSIZE", nvRamInKB + "KB");
            }

            if (flashSize != null) {
              int flashInKB = (flashSize.intValue() / 1024);
              row.set("FLASHSIZE", flashInKB + "KB");
            }

            if (configRegister != null) {
              // Lower-case hex with no padding, e.g. 8450 gives "0x2102"; a negative value gives
              // all eight digits, e.g. -1 gives "0xffffffff".
              row.set("CONFIGREGISTER", "0x" + Integer.toHexString(configRegister.intValue()));
            }

            logger.log(Level.FINE, "Cisco Router Row is : " + row);
            resourceDO.updateRow(row);
          }
        }

        else if (displayType.equals("CiscoSwitch")) {

          g = resourceDO.getRows("CiscoSwitch");

          while (g.hasNext()) {
            Row row = (Row) g.next();

            if (processorRam != null) {
              int processorRamInKB = (processorRam.intValue() / 1024);
              row.set("DRAMSIZE", processorRamInKB + "KB");
            }

            if (nvRamSize != null) {
              int nvRamInKB = (nvRamSize.intValue() / 1024);
              row.set("NVRAMSIZE", nvRamInKB + "KB");
            }

            if (flashSize != null) {
              int flashInKB = (flashSize.intValue() / 1024);
              row.set("FLASHSIZE", flashInKB + "KB");
            }

            if (configRegister != null) {
              row.set("CONFIGREGISTER", "0x" + Integer.toHexString(configRegister.intValue()));
            }

            logger.log(Level.FINE, "Cisco Switch Row is : " + row);

            resourceDO.updateRow(row);
          }
        }
      }
    } catch (Exception e) {
      logger.log(Level.INFO, "Exception in the CiscoHardwareInfoConverter " + e);
    }

    // The result is always true, so a failure here never stops the mapping.
    return true;
  }

}
