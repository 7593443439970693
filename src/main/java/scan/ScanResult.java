/*
 * Read-only result of ScanEngine.build. It holds closed ranges in close order, the latest
 * candidate per matcher, and the ranges each candidate joined. The wrappers are views, so any
 * later change to the engine's collections would show through.
 */
package scan;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import match.Candidate;
import match.TagMatcher;
import tagrange.TagRange;

public class ScanResult
{
	public final Map<TagMatcher<?>, Candidate<?>> matchCandidates;

	public final List<TagRange> branches;

	public final Map<Candidate<?>, List<TagRange>> candidateBranches;


	public ScanResult(List<TagRange> ranges, Map<TagMatcher<?>, Candidate<?>> matchCandidates, Map<Candidate<?>, List<TagRange>> candidateRanges)
	{
		this.branches = Collections.unmodifiableList(ranges);
		this.matchCandidates = Collections.unmodifiableMap(matchCandidates);
		this.candidateBranches = Collections.unmodifiableMap(candidateRanges);
	}
}
