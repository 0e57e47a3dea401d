/*
 * Maps each extension phase to a numeric id, 1 or 2; fromLong reverses the mapping and throws
 * IllegalArgumentException for any other id.
 */
package com.syverix.dataplane.indexer;

public enum ExtensionPhase {
	DAILY_COPY(1),
	DECIMATION(2);

	private long phaseId;

	private ExtensionPhase(long phaseId)
	{
		this.phaseId = phaseId;
	}

	public long getPhaseId()
	{
		return this.phaseId;
	}

	public static ExtensionPhase fromLong(long phase)
	{
		if (phase == DAILY_COPY.getPhaseId())
			return DAILY_COPY;
		if (phase == DECIMATION.getPhaseId())
			return DECIMATION;
		throw new IllegalArgumentException("Invalid extension phase: " + phase);
	}
}
