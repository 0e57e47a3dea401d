package com.syverix.dataplane;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Profiling methods: per-thread timing of nested named sections.
 */
public class Profiler {
	private static final Logger		logger				= LoggerFactory.getLogger(Profiler.class);
	/**
	 * Guards the one-time opening of the profile log file shared by all threads.
	 */
	private final static Lock		lock				= new ReentrantLock();

	/**
	 * Accumulated statistics about a named section of execution, of a single parent.
	 */
	static class SectionStats implements Comparable {
		/**
		 * One entry per section name within a thread's context. Repeated or recursive runs of the
		 * same name add into it.
		 */
		private String					name;
		private long					startTime;
		private long					totalTime;
		/**
		 * Sum of the elapsed times of direct child sections; total minus this is the section's own
		 * time.
		 */
		private long					childrenTime;
		private Collection<String>		childNames;
		
		private SectionStats(String name_, long startTime_) {
			name		= name_;
			totalTime	= 0;
			childrenTime= 0;
			startTime	= startTime_;
			childNames	= new HashSet<String>();
		}

		public void accumulate(long sectionTime, long childTimes, Collection<String> childNames_) {
			totalTime		+= sectionTime;
			childrenTime	+= childTimes;
			childNames.addAll(childNames_);
		}
		
		private String getName() {
			return name;
		}
		private long getTotalTime() {
			return totalTime;
		}
		private long getChildrenTime() {
			return childrenTime;
		}
		private long getStartTime() {
			return startTime;
		}
		private Collection<String> getChildNames() {
			return childNames;
		}

		/**
		 * Returns comparison result, confirming to interface when used by sort().
		 * Uses the total time of a section under a parent as the comparison key.
		 * @param other The other section to compare to.  Must not be null.
		 * @return -1 if first object is less than second, 0 if they are equal, otherwise 1.
		 */
		public int compareByTime(SectionStats other) {
			// Reversed so larger totals sort first, e.g. this=500 and other=200 gives diff -300,
			// so this sorts first.
			long diff = other.getTotalTime() - this.getTotalTime();	// reverse the order so highest values will be first
			return (diff < 0) ? -1 : ((diff > 0) ? 1 : 0);
		}

		@Override
		public int compareTo(Object o) {
			return this.compareByTime((SectionStats)o);	// used the order function
		}
	}

	/**
	 * Maintain a stack of in-progress sections, to track nesting
	 */
	static class TimingFrame {
		private long				startTime;
		private String				name;
		/**
		 * Filled in as children end, while this frame is still open.
		 */
		private Map<String, Long>	childTimes;	// section name --> time spent in this child

		public TimingFrame(String name_) {
			name		= name_;
			childTimes	= new HashMap<String, Long>();
			startTime	= System.currentTimeMillis();
		}

		public long getStartTime() {
			return startTime;
		}

		public String getName() {
			return name;
		}

		public Map<String, Long> getChildTimes() {
			return childTimes;
		}
	}

	/**
	 * Maintain state that is specific to a given thread of execution.
	 */
	static class ThreadContext {
		private LinkedList<TimingFrame>	frames;	// maintain a stack of running sections
		private Map<String, SectionStats> sections;	// internal data - don't access directly
		private String					name;

		public ThreadContext(String name_) {
			frames		= new LinkedList<TimingFrame>();
			sections	= new HashMap<String, SectionStats>();
			name		= name_;
		}
		private LinkedList<TimingFrame>	getFrames() {
			return frames;
		}
		private Map<String, SectionStats> getSections() {
			return sections;
		}
		private String getName() {
			return name;
		}
	}
	
	private static Map<String, ThreadContext> contexts = new ConcurrentHashMap<String, ThreadContext>();
	
	/**
	 * When unset, log() writes only to the logger, not to a file.
	 */
	private static String  profileLogFile	= System.getProperty("com.syverix.dataplane.profileLogFile");	// will be null if not set
	private static FileOutputStream logFileStream = null;
	private static OutputStreamWriter logWriter = null;
	private static File logFile = null;
	
	/**
	 * Does nothing unless debug logging is enabled. Any exception from opening or writing the file
	 * is swallowed, so profiling never throws to the caller. If opening fails after logFile is
	 * set, later calls find no writer and skip the file.
	 */
	public static void log(String msg, Object... args) { // simple debugging helper that traces to logfile
		if (!(logger.isDebugEnabled()))
			return;
		
		logger.debug(msg, args);
		if (profileLogFile != null) {
			try {
				lock.lock();
				try {
					if (profileLogFile != null) {
						if (logFile == null) {	// open it, now we've got the lock
							logFile = new File(profileLogFile);
							logFileStream = new FileOutputStream(logFile, true);
							logWriter = new OutputStreamWriter(logFileStream);
						}
					}
				} finally {
					lock.unlock();
				}
				if (logWriter != null) {
					logWriter.write(new Date().toString() + " " + msg + "\n");
					logWriter.flush();
				}
				} catch (Exception e) {
			}
		}
	}

	/**
	 * Includes the thread id, so the same threadName on two threads gives separate contexts. One
	 * thread can also hold several contexts under different names.
	 */
	private static String threadKey(String threadName) { // map to context key
		return "thread" + Long.toString(Thread.currentThread().getId()) + "_" + threadName;
	}

	/**
	 * Returns thread context associated with this thread, creating if required.
	 * @param threadName Default name for new threads (e.g. the name of a long-running method)
	 */
	private static ThreadContext getContext(String threadName) {
		String context_key = threadKey(threadName);

		ThreadContext context = contexts.get(context_key);
		if (context == null) {
			context = new ThreadContext(context_key);
			contexts.put(context_key, context);
		}
		return context;
	}

	/**
	 * Removes the context of this thread, if any. Also called at the end of dumpProfile.
	 * @param threadName Default name for new threads (e.g. the name of a long-running method)
	 */
	public static void resetContext(String threadName) {
		String context_key = threadKey(threadName);
		if (contexts.containsKey(context_key)) {
			contexts.remove(context_key);
		}
	}
	
	/**
	 * Pushes a frame timed from now; it must be closed by endSection with the same name on the
	 * same thread. Does nothing unless debug logging is enabled.
	 */
	public static void startSection(String threadName, String sectionName) {
		if (!(logger.isDebugEnabled()))
			return;

		ThreadContext context = getContext(threadName);

		// Add to stack of running tasks
		context.getFrames().add(new TimingFrame(sectionName));

	}

	/**
	 * Call when finished with a section to be profiled.
	 * @param threadName Default name for new threads (e.g. the name of a long-running method)
	 */
	public static void endSection(String threadName, String sectionName) { // end timing for a named section
		if (!(logger.isDebugEnabled()))
			return;

		ThreadContext context = getContext(threadName);

		LinkedList<TimingFrame> frames = context.getFrames();
		Map<String, SectionStats> sections = context.getSections();

		long endTime = System.currentTimeMillis();

		// Pop the section being ended
		if (frames.size() == 0) {
			logger.error("Tried to exit the section {}, but stack was empty", sectionName);
			return;
		}

		TimingFrame frame = frames.removeLast(); // get and remove timer context at end of list
		// On a name mismatch nothing is recorded. The popped frame is dropped. If an outer frame
		// has the requested name, it and every frame above it are removed too.
		if (frame.getName().equals(sectionName) == false) { // verify correct sectionName
			logger.debug("Tried to exit a timing section named " + sectionName + ", but the currently-timed section was " + frame.getName());
			// as a recovery method, keep popping until we get to the right name.
			int numFrames = frames.size();
			if (numFrames > 0) {
				for (int i = numFrames - 1; i >= 0; i--) {
					if (frames.get(i).getName().equals(sectionName)) {
						for (int j = numFrames - 1; j >= i; j--) {
							frames.remove(j);
						}
						break;
					}
				}
			}
			return;

		}

		// Update statistics for that section
		SectionStats stats = sections.get(sectionName);
		if (stats == null) {
			// The start time kept is the one from the first run of this name.
			stats = new SectionStats(sectionName, frame.getStartTime());
		}
		// Wall-clock milliseconds, including time spent in child sections.
		long elapsed = endTime - frame.getStartTime();
		long childrenTime = 0;
		Set<String> childNames = new HashSet<String>();
		for (Map.Entry<String, Long> child : frame.getChildTimes().entrySet()) {
			childrenTime += child.getValue();
			childNames.add(child.getKey());
		}
		stats.accumulate(elapsed, childrenTime, childNames);
		sections.put(sectionName, stats);

		// Add this section to the child stats of the parent, if it exists
		TimingFrame parentFrame = (frames.size() > 0) ? frames.getLast() : null;
		if (parentFrame != null) {
			Map<String, Long> parentChildren = parentFrame.getChildTimes();
			Long childTime = parentChildren.get(sectionName);
			if (childTime == null)
				childTime = (long) 0;
			parentChildren.put(sectionName, childTime + elapsed);
		}
	}

	/**
	 * E.g. num=250, denom=1000 gives "25.0%".
	 */
	private static String formatPercent(long num, long denom) {
		return String.format("%3.1f%%", (double) num / (double) denom * 100.0);
	}

	public synchronized static long getTotalTime(String threadName) {
		Map<String, SectionStats> sections = getContext(threadName).getSections();

		List<SectionStats> statList = new ArrayList<SectionStats>(sections.size());
		for (Map.Entry<String, SectionStats> section : sections.entrySet()) {
			statList.add(section.getValue());
		}
		Collections.sort(statList); // sort by time descending

		// Defaults to 1 so percentages never divide by zero when there are no sections. Otherwise
		// the largest section total is the reference.
		long total = 1;
		if (statList.size() > 0) { // first is highest when sorted
			SectionStats stats = statList.get(0);
			total = stats.getTotalTime();
		}
		return total;
	}
	
	/**
	 * Dumps the profile to the debug log and the profile log file.
	 * @param threadName Default name for new threads (e.g. the name of a long-running method)
	 * @param profileName Descriptive name for the profile
	 * @param showChildNames Include the child section names in the profile.
	 */
	public synchronized static void dumpProfile(String threadName, String profileName, Boolean showChildNames) {
		dumpProfile( threadName,  profileName, null, showChildNames);
	}

	/**
	 * Dumps the profile to the debug log and the profile log file.
	 * @param threadName Default name for new threads (e.g. the name of a long-running method)
	 * @param profileName Descriptive name for the profile
	 * @param showChildNames Include the child section names in the profile.
	 * @param totalCount overall number of processed items.  If available, set this to compute the speed.
	 */
	public synchronized static void dumpProfile(String threadName, String profileName, Long totalCount, Boolean showChildNames) {
		
		// The context is fetched, and created if absent, before the debug check.
		ThreadContext context = getContext(threadName);
		Map<String, SectionStats> sections = context.getSections();
		
		if (!(logger.isDebugEnabled()))
			return;

		List<SectionStats> statList = new ArrayList<SectionStats>(sections.size());
		for (Map.Entry<String, SectionStats> section : sections.entrySet()) {
			statList.add(section.getValue());
		}
		Collections.sort(statList); // sort by time descending

		long total = 1;
		String startTimeStr = "";
		if (statList.size() > 0) { // first is highest when sorted
			SectionStats stats = statList.get(0);
			total = stats.getTotalTime();
			startTimeStr = formatTime(stats.getStartTime());
		}

		log("*******************************************************************************************");
		log("BEGIN PROFILE RESULTS - " + profileName + " - context=" + context.getName() + " - started at " + startTimeStr);
		log("*******************************************************************************************");
		log("");

		if (totalCount != null) {
			// total is in milliseconds, e.g. 500 items over 2000 ms gives 250.00 issues/sec.
			log("Speed: " + String.format("%3.2f", totalCount / (total / 1000.0)) + " issues/sec");
		}
		log("Total elapsed time: " + total / 1000.0 + " seconds");
		if (totalCount != null)
			log("Processed issues: " + totalCount);
		log("");

		String fmtHeader = "%-90s %10s %6s %10s %6s %10s %6s %s";
		String fmtLine = "%-90s %10d %6s %10d %6s %10d %6s %s";

		log(String.format(fmtHeader, "Section", "Total", "%", "Children", "%", "Internal", "%", "Children"));
		for (SectionStats stats : statList) {
			// Internal time is total minus children time. Every percentage is relative to the
			// largest section's total.
			log(String.format(fmtLine, stats.getName(), stats.getTotalTime(), formatPercent(stats.getTotalTime(), total), stats.getChildrenTime(), formatPercent(stats.getChildrenTime(), total), stats.getTotalTime() - stats.getChildrenTime(), formatPercent(stats.getTotalTime() - stats.getChildrenTime(), total), (showChildNames) ? StringUtils.join(stats.getChildNames(), ", ") : "<disabled>"));
		}
		log("*******************************************************************************************");
		log("END PROFILE RESULTS");
		log("*******************************************************************************************");
		log("");

		// Clears this thread's context, so the next profile starts empty.
		resetContext(threadName);

	}

	// convert timestamp to human-readable format (for debugging)
	private static String formatTime(long timestamp) { // not optimized
		return new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(timestamp));
	}
}
