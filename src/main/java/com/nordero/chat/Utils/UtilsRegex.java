package com.nordero.chat.Utils;

import java.util.ArrayList;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regular expression helpers used by the search lists to highlight the matched part of a name.
 */
public class UtilsRegex
{
	/**
	 * Every match of regex in text, in order, as an array that is empty when nothing matches.
	 * regex is compiled as given, so callers that want a literal search quote it (Pattern.quote);
	 * an invalid expression throws PatternSyntaxException. For example, text "anna lee" with
	 * regex "\\bl" gives one match with start 5 and end 6.
	 */
	public static MatchResult[] findMatches(String text, String regex)
	{
		ArrayList<MatchResult> matches = new ArrayList<MatchResult>();
		Matcher matcher = Pattern.compile(regex).matcher(text);

		while (matcher.find())
		{
			matches.add(matcher.toMatchResult());
		}

		return matches.toArray(new MatchResult[matches.size()]);
	}
}
