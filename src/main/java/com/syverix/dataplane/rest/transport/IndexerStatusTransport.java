/*
 * Response describing the indexer: a free-text status, a state (one of the three STATE_
 * constants), flags for which actions are allowed, a periodic-refresh flag and a list of messages.
 * The no-argument constructor sets a default of error state where only starting is allowed.
 * setStatus overwrites every one of these fields in a single call.
 */
package com.syverix.dataplane.rest.transport;

import com.syverix.dataplane.util.ApplicationMessage;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class IndexerStatusTransport extends ResponseTransport {
	public static final String STATE_OK         = "ok";
	public static final String STATE_PROCESSING = "processing";
	public static final String STATE_ERROR      = "error";

	@XmlElement public String indexerStatus;
	@XmlElement public String indexerState;
	@XmlElement public boolean canBeStarted;
	@XmlElement public boolean canBeStopped;
	@XmlElement public boolean canBeDeleted;
	@XmlElement public boolean canBeIncrementallyStarted;
	@XmlElement public boolean performPeriodicStatusRefresh;
	@XmlElement List<IndexerStatusMessageTransport> transportMessages;


	public IndexerStatusTransport() {
		super(true);

		this.indexerStatus = null;
		this.indexerState = STATE_ERROR;
		this.canBeStarted = true;
		this.canBeStopped = false;
		this.canBeDeleted = false;
		this.canBeIncrementallyStarted = false;
		this.performPeriodicStatusRefresh = false;
		this.transportMessages = new ArrayList<>();
	}

	/**
	 * This constructor leaves all status fields at Java defaults: status and state are null, every
	 * flag is false, and transportMessages is null.
	 */
	public IndexerStatusTransport(boolean success, ApplicationMessage message) {
		super(success, message);
	}

	public void setStatus(String indexerStatus,
						  String indexerState,
						  boolean canBeStarted,
						  boolean canBeStopped,
						  boolean canBeDeleted,
						  boolean canBeIncrementallyStarted,
						  boolean performPeriodicStatusRefresh,
						  List<IndexerStatusMessageTransport> transportMessages) {
		
		this.indexerStatus = indexerStatus;
		this.indexerState = indexerState;
		this.canBeStarted = canBeStarted;
		this.canBeStopped = canBeStopped;
		this.canBeDeleted = canBeDeleted;
		this.canBeIncrementallyStarted = canBeIncrementallyStarted;
		this.performPeriodicStatusRefresh = performPeriodicStatusRefresh;
		// Copies the list, so later changes to the caller's list are not reflected here. A null
		// argument makes the ArrayList constructor throw NullPointerException.
		this.transportMessages = new ArrayList<>(transportMessages);
	}
}
