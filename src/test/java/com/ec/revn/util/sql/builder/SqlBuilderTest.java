/*
 * Drives SqlBuilder and ConditionBuilder through chained calls that append clauses, conditions and
 * value elements, and compares toString() or AdvancedSqlRenderer output with the expected SQL. A
 * ConditionBuilder either keeps its own text or, when built with a parent SqlBuilder, writes
 * straight into that parent's text.
 */
package com.ec.revn.util.sql.builder;

import com.ec.revn.util.LetterCase;
import com.ec.revn.util.sql.builder.elements.NumberValue;
import com.ec.revn.util.sql.builder.elements.StringValue;
import com.ec.revn.util.sql.builder.elements.Text;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SqlBuilderTest {

	@Test
	public void selectWithConditionsRendersWhereAndQuotedValues() {
		ConditionBuilder condition = new ConditionBuilder();
		condition.equalsTo("OBJECT_ID", new StringValue("O'1")).and().equalsTo("NO", new NumberValue(3))
				.and().equalsTo("TAG", new StringValue(null));

		SqlBuilder sql = new SqlBuilder();
		sql.selectAll().from("T").where().append(condition);

		// StringValue doubles the embedded quote, giving 'O''1'; NumberValue(3) prints as 3.0; and
		// StringValue(null) prints as bare NULL after the equals sign.
		assertEquals("SELECT * FROM T WHERE OBJECT_ID = 'O''1' AND NO = 3.0 AND TAG = NULL", sql.toString());
	}

	@Test
	public void andOnEmptyBuilderAddsNoLeadingAnd() {
		assertEquals("a IS NULL AND b = 1", new SqlBuilder().and("a IS NULL").and("b = 1").toString());
		// and() on an empty ConditionBuilder adds nothing, and equalsTo with a plain String writes
		// the value unquoted.
		assertEquals("x = 1", new ConditionBuilder().and().equalsTo("x", "1").toString());
		assertTrue(new ConditionBuilder().and().isEmpty());
	}

	@Test
	public void conditionBuilderWritesIntoParentAndTextStaysAsWritten() {
		SqlBuilder parent = new SqlBuilder();
		parent.startGroup();
		new ConditionBuilder(parent).not().in("c", "'A'");
		parent.or();
		// in("d") followed by startGroup() puts the subquery inside the IN's parentheses, and
		// endGroup() closes them after the WHERE condition.
		new ConditionBuilder(parent).in("d").startGroup().select("s.x").from("s").where().greaterThan("s.y", "1").endGroup();
		parent.endGroup();

		assertEquals("(NOT c IN ('A') OR d IN (SELECT s.x FROM s WHERE s.y > 1))", parent.toString());

		SqlBuilder call = new SqlBuilder();
		call.append(new Text("begin p(?,?); end;"));
		assertEquals("begin p(?,?); end;", call.toString());
	}

	@Test
	public void rendererPutsClausesAndConditionsOnLinesAndCasesKeywordsOnly() {
		SqlBuilder sql = new SqlBuilder();
		sql.selectAll().from("t").where().startGroup().equalsTo("a", new StringValue("and")).endGroup().and("b IS NULL");

		AdvancedSqlRenderer renderer = new AdvancedSqlRenderer();
		renderer.setConditionStartsANewLineEnabled(true);
		renderer.setFromTakesOneLineEnabled(true);
		renderer.setKeywordCase(LetterCase.Lower);
		renderer.setParenthesisesTakesOneLineEnabled(true);
		renderer.setSelectTakesOneLineEnabled(true);
		renderer.setWhereTakesOneLineEnabled(true);

		// %n gives the platform line separator. Each clause and condition sits on its own line,
		// indented by four spaces per level. Keywords come out lower-case, while the literal 'and'
		// and the raw text "b IS NULL" keep their case.
		String expected = String.format("select%n    *%nfrom%n    t%nwhere%n    (%n        a = 'and'%n    )%n    and b IS NULL");
		assertEquals(expected, sql.render(renderer));
	}

}
