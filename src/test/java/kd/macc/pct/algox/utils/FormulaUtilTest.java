/*
 * Checks that FormulaUtil.analyticFormula turns an infix cost-driver formula into postfix tokens
 * ordered by operator priority and brackets, and that it returns null for an unbalanced bracket or
 * an empty formula.
 */
package kd.macc.pct.algox.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * 复杂动因公式拆解为逆波兰表达式
 */
class FormulaUtilTest {

    @Test
    void driverFormulaBecomesPostfixByPriority() {
        assertEquals(List.of("1001", "1002", "1003", "*", "+"), FormulaUtil.analyticFormula("1001 + 1002 * 1003"));
        assertEquals(List.of("1001", "1002", "+", "1003", "*"), FormulaUtil.analyticFormula("(1001+1002)*1003"));
        // Operators of equal priority fold left to right, so 1-2-3 becomes 1 2 - 3 -, which is
        // (1-2)-3 and not 1-(2-3).
        assertEquals(List.of("1", "2", "-", "3", "-"), FormulaUtil.analyticFormula("1-2-3"));
    }

    @Test
    void unmatchedBracketIsIllegal() {
        assertNull(FormulaUtil.analyticFormula("(1001+1002"));
        assertNull(FormulaUtil.analyticFormula("1001+1002)"));
        assertNull(FormulaUtil.analyticFormula(""));
    }
}
