package com.ec.revn.util.sql.builder;

import com.ec.revn.util.LetterCase;
import com.ec.revn.util.TextBuilder;
import com.ec.revn.util.sql.builder.elements.SqlElements;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * Renders builder elements as text. With no option enabled the result is one line, elements
 * separated by one space (no space after "(" or before ")" and ","). The options put keywords in a
 * letter case and break lines: a clause keyword (SELECT, FROM, WHERE) or a parenthesis that
 * "takes one line" stands alone on its line with what follows indented below it, and a condition
 * can start each AND/OR on a new line.
 */
public class AdvancedSqlRenderer {

	private boolean conditionStartsANewLineEnabled;
	private boolean fromTakesOneLineEnabled;
	private boolean parenthesisesTakesOneLineEnabled;
	private boolean selectTakesOneLineEnabled;
	private boolean whereTakesOneLineEnabled;
	private LetterCase keywordCase = LetterCase.NotSpecified;

	public AdvancedSqlRenderer() {
	}

	String render(List<Element> elements) {
		TextBuilder text = new TextBuilder();
		// One entry per open parenthesis (and the top level): whether a clause body is indented there.
		Deque<Boolean> clauseIndented = new ArrayDeque<Boolean>();
		clauseIndented.push(false);
		String previous = null;

		for (Element element : elements) {
			if (isClause(element)) {
				boolean wasIndented = closeClause(text, clauseIndented);
				boolean takesOneLine = takesOneLine(element);
				if (wasIndented || takesOneLine)
					startLine(text);
				write(text, element, previous);
				if (takesOneLine) {
					text.increaseIndentationLevel().newLine();
					clauseIndented.pop();
					clauseIndented.push(true);
				}
			} else if (element == SqlElements.LeftParentheses) {
				if (parenthesisesTakesOneLineEnabled)
					startLine(text);
				write(text, element, previous);
				clauseIndented.push(false);
				if (parenthesisesTakesOneLineEnabled)
					text.increaseIndentationLevel().newLine();
			} else if (element == SqlElements.RightParentheses) {
				closeClause(text, clauseIndented);
				if (clauseIndented.size() > 1)
					clauseIndented.pop();
				if (parenthesisesTakesOneLineEnabled) {
					text.decreaseIndentationLevel();
					startLine(text);
				}
				write(text, element, previous);
			} else {
				if (conditionStartsANewLineEnabled && (element == SqlElements.And || element == SqlElements.Or))
					startLine(text);
				write(text, element, previous);
			}
			previous = element.getText();
		}
		return text.toString();
	}

	private void write(TextBuilder text, Element element, String previous) {
		String current = element.getText();
		if (text.hasTextAppendedOnCurrentLine() && !"(".equals(previous)
				&& !")".equals(current) && !",".equals(current))
			text.append(" ");

		if (element.getType() == ElementType.Keyword)
			text.append(current, keywordCase);
		else
			text.append(current);
	}

	/**
	 * Ends the indentation of the current clause body, if any.
	 * @return true if the clause body was indented.
	 */
	private boolean closeClause(TextBuilder text, Deque<Boolean> clauseIndented) {
		if (!clauseIndented.peek())
			return false;

		clauseIndented.pop();
		clauseIndented.push(false);
		text.decreaseIndentationLevel();
		return true;
	}

	private void startLine(TextBuilder text) {
		if (text.hasTextAppendedOnCurrentLine())
			text.newLine();
	}

	private boolean isClause(Element element) {
		return element == SqlElements.Select || element == SqlElements.Update || element == SqlElements.Set
				|| element == SqlElements.From || element == SqlElements.Where
				|| element == SqlElements.OrderBy || element == SqlElements.GroupBy;
	}

	private boolean takesOneLine(Element element) {
		return (element == SqlElements.Select && selectTakesOneLineEnabled)
				|| (element == SqlElements.From && fromTakesOneLineEnabled)
				|| (element == SqlElements.Where && whereTakesOneLineEnabled);
	}

	public void setConditionStartsANewLineEnabled(boolean conditionStartsANewLineEnabled) {
		this.conditionStartsANewLineEnabled = conditionStartsANewLineEnabled;
	}

	public void setFromTakesOneLineEnabled(boolean fromTakesOneLineEnabled) {
		this.fromTakesOneLineEnabled = fromTakesOneLineEnabled;
	}

	public void setParenthesisesTakesOneLineEnabled(boolean parenthesisesTakesOneLineEnabled) {
		this.parenthesisesTakesOneLineEnabled = parenthesisesTakesOneLineEnabled;
	}

	public void setSelectTakesOneLineEnabled(boolean selectTakesOneLineEnabled) {
		this.selectTakesOneLineEnabled = selectTakesOneLineEnabled;
	}

	public void setWhereTakesOneLineEnabled(boolean whereTakesOneLineEnabled) {
		this.whereTakesOneLineEnabled = whereTakesOneLineEnabled;
	}

	public void setKeywordCase(LetterCase keywordCase) {
		this.keywordCase = keywordCase;
	}

}
