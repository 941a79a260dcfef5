/*
 * Holds one numbered block of configuration text with its criteria list. It records each
 * criterion's outcome and row, keyed by the row's SEQUENCE_NO value, so they can be looked up
 * later by sequence number. The block's overall status is set separately by the caller.
 */
package com.adventnet.ncm.devicemgmt.compliance;

import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.List;

public class BlockConfiguration{
		
		private String blockContent = null;
		private HashMap resultMap = null;
		private HashMap criteriaMap = null;
		private List criteriaList = null;
		private boolean status = false;
		private int blockSequence = 0;
		
		public BlockConfiguration(int sequence,String content,List condList) throws Exception{
			blockContent = content;
			resultMap = new HashMap();
			criteriaMap = new HashMap();
			criteriaList = condList;
			blockSequence = sequence;
		}			

		public String getBlockContent(){
			return blockContent;
		}

		public void setCriteriaStatus(Row criteriaRow, boolean result){
			resultMap.put(criteriaRow.get("SEQUENCE_NO"),result);
			criteriaMap.put(criteriaRow.get("SEQUENCE_NO"),criteriaRow);
		}

		/**
		 * Unboxes the stored result. A sequence number that was never passed to setCriteriaStatus
		 * gives a null lookup and a NullPointerException. The Integer key matches only if
		 * SEQUENCE_NO was stored as an Integer.
		 */
		public boolean getCriteriaStatus(int sequenceNo){
			return((Boolean)resultMap.get(new Integer(sequenceNo))).booleanValue();
		}
		public Row getCriteriaRow(int sequenceNo){
			return ((Row)criteriaMap.get(new Integer(sequenceNo)));
		}
		
		public List getCriteriaList(){
			return criteriaList;
		}
	
		public boolean getStatus(){
			return status;
		}
		
		public void setStatus(boolean status){
			this.status = status;
		}

		public int getBlockSequence(){
			return blockSequence;
		}
	}
