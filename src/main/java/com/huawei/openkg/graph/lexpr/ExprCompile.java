/*
 * Compiles a textual boolean expression into a tree of VariableHolder nodes. ExprParser.PARSER
 * splits the text into tokens using a Normalizer and reorders them into reverse Polish form. The
 * token-list compile then folds that sequence on a stack into NOT, AND, OR and comparison nodes,
 * and leaf words become variable or literal holders. The tree is evaluated against either one
 * Variable or a map of named Variables. Logical nodes coerce their children to booleans, and
 * comparison nodes dispatch on the operator word in compEval. An expression that yields no tokens
 * compiles to a constant true.
 */
package com.huawei.openkg.graph.lexpr;

import com.alibaba.fastjson.JSON;
import com.huawei.openkg.graph.Variable;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

public class ExprCompile {

    /**
     * One instance shared by all compilations, used whenever a caller passes a null normalizer.
     */
    private static Normalizer DEFAULT_NORMALIZER = new Normalizer();


    public static VariableHolder compile(String expr) {
        return compile(expr, DEFAULT_NORMALIZER);
    }

    /**
     * Parsing and compiling use the same normalizer.
     */
    public static VariableHolder compile(String expr, Normalizer normalizer) {
        List<ExprParser.Token> tokens = ExprParser.PARSER.parseExpr(expr, normalizer == null ? DEFAULT_NORMALIZER : normalizer);
        tokens = ExprParser.PARSER.generateReversePolish(tokens);
        if (tokens.isEmpty()) {
            return new ValueHolder(true);
        } else {
            return compile(tokens, normalizer == null ? DEFAULT_NORMALIZER : normalizer);
        }
    }


    public static VariableHolder compileCondition(String condition) {
        return compileCondition(condition, DEFAULT_NORMALIZER);
    }


    /**
     * Differs from compile only in prefixing "v." to the word before each COP-type token, so age >
     * 3 becomes v.age > 3 and that word then matches the variable pattern instead of staying a
     * literal. A word that already has a dot is prefixed as well: person.age becomes v.person.age.
     * The loop starts at 1 because the prefix goes on the preceding token.
     */
    public static VariableHolder compileCondition(String condition, Normalizer normalizer) {
        List<ExprParser.Token> tokens = ExprParser.PARSER.parseExpr(condition, normalizer == null ? DEFAULT_NORMALIZER : normalizer);
        for (int i = 1; i < tokens.size(); i++) {
            if (tokens.get(i).getType() == ExprParser.TokenType.COP) {
                tokens.get(i - 1).update("v." + tokens.get(i - 1).getWord());
            }
        }
        tokens = ExprParser.PARSER.generateReversePolish(tokens);
        if (tokens.isEmpty()) {
            return new ValueHolder(true);
        } else {
            return compile(tokens, normalizer == null ? DEFAULT_NORMALIZER : normalizer);
        }
    }

    public static VariableHolder compile(List<ExprParser.Token> reversePolishExpr) {
        return compile(reversePolishExpr, DEFAULT_NORMALIZER);
    }

    /**
     * Folds reverse Polish tokens on a stack. For a.x > 1 && !b.y the order is a.x 1 > b.y ! &&.
     * First a.x and 1 are pushed, and > pops 1 as right and a.x as left into COMP. Then b.y is
     * pushed and ! wraps it in NOT, and && pops NOT as right and COMP as left into AND.
     */
    public static VariableHolder compile(List<ExprParser.Token> reversePolishExpr, Normalizer normalizer) {
        if (reversePolishExpr == null || reversePolishExpr.isEmpty()) {
            return new ValueHolder(true);
        }
        Stack<VariableHolder> stack = new Stack<>();
        VariableHolder left;
        VariableHolder right;
        for (ExprParser.Token item : reversePolishExpr) {
            if (item.getType() == ExprParser.TokenType.VALUE) {
                String word = item.getWord();
                // A word that starts with a letter or underscore and contains a dot becomes a
                // variable. The exception is v or V with optional digits followed by dot-and-digit
                // groups, such as v1.2 or V.3, which stays literal. Dotless words, and numbers
                // like 3.5, are literals.
                if (word.matches("[a-zA-Z_][a-zA-Z0-9_]*\\..*") && !word.matches("[vV][0-9]*(\\.[0-9]*)+")) {
                    stack.push(new SimpleVarHolder(word, normalizer));
                } else {
                    stack.push(new ValueHolder(item.getWord()));
                }
            } else if (item == ExprParser.Token.NOT) {
                right = stack.pop();
                stack.push(new NOT(right, item));
            } else if (item == ExprParser.Token.AND) {
                right = stack.pop();
                left = stack.pop();
                stack.push(new AND(left, right, item));
            } else if (item == ExprParser.Token.OR) {
                right = stack.pop();
                left = stack.pop();
                stack.push(new OR(left, right, item));
            } else {
                right = stack.pop();
                left = stack.pop();
                stack.push(new COMP(left, right, item));
            }
        }
        // The top node is the root; anything left beneath it is ignored.
        return stack.pop();
    }

    /**
     * NOT has no left operand. A non-Boolean value is read as text, where only "true" in any case
     * counts as true, so NOT of null or of the literal yes gives true.
     */
    private static class NOT extends ComputeFunc {
        NOT(VariableHolder right, ExprParser.Token op) {
            super(null, right, op);
        }

        @Override
        public Object eval(Map<String, Variable> context) {
            Object obj = right.eval(context);
            if (obj instanceof Boolean) {
                return !((Boolean) obj);
            } else {
                return !Boolean.valueOf(String.valueOf(obj));
            }
        }

        @Override
        public Object eval(Variable var) {
            Object obj = right.eval(var);
            if (obj instanceof Boolean) {
                return !((Boolean) obj);
            } else {
                return !Boolean.valueOf(String.valueOf(obj));
            }
        }
    }

    /**
     * Java && short-circuits, so the right subtree is not evaluated once the left is false; OR
     * likewise skips it once the left is true.
     */
    private static class AND extends ComputeFunc {
        AND(VariableHolder left, VariableHolder right, ExprParser.Token op) {
            super(left, right, op);
        }

        @Override
        public Object eval(Map<String, Variable> context) {
            return tokenVal(left, context) && tokenVal(right, context);
        }

        @Override
        public Object eval(Variable var) {
            return tokenVal(left, var) && tokenVal(right, var);
        }


    }

    private static class OR extends ComputeFunc {
        OR(VariableHolder left, VariableHolder right, ExprParser.Token op) {
            super(left, right, op);
        }

        @Override
        public Object eval(Map<String, Variable> context) {
            return tokenVal(left, context) || tokenVal(right, context);
        }

        @Override
        public Object eval(Variable var) {
            return tokenVal(left, var) || tokenVal(right, var);
        }
    }

    private static class COMP extends ComputeFunc {
        COMP(VariableHolder left, VariableHolder right, ExprParser.Token op) {
            super(left, right, op);
        }

        @Override
        public Object eval(Variable var) {
            Object leftVal = left.eval(var);
            Object rightVal = right.eval(var);
            return compare(leftVal, rightVal);
        }

        @Override
        public Object eval(Map<String, Variable> context) {
            Object leftVal = left.eval(context);
            Object rightVal = right.eval(context);
            return compare(leftVal, rightVal);
        }

        /**
         * A null on either side makes every operator false, including != and !in. For the EQUAL
         * token, a right value containing | is a list of alternatives: "red | blue|" becomes {red,
         * blue} after trimming and dropping empty pieces, and a left value of blue matches. This
         * match uses equals, so it is case-sensitive and needs a String left value.
         */
        private Object compare(final Object leftVal, Object rightVal) {
            if (leftVal == null || rightVal == null) {
                return false;
            }
            if (op == ExprParser.Token.EQUAL && rightVal.toString().contains("|")) {
                Set<String> arrays = Arrays.asList(rightVal.toString().split("\\|")).stream().map(item -> item.trim()).filter(item -> !item.isEmpty()).collect(Collectors.toSet());
                return arrays.contains(leftVal);
            } else {
                return compEval(op, leftVal, rightVal);
            }
        }

    }

    /**
     * Ordering operators are numeric only, and an operand that does not parse as a number makes
     * them false. A number never equals text that is not a number. Unknown operators give false.
     * !in and out mean the same.
     */
    private static Boolean compEval(ExprParser.Token op, Object leftVal, Object rightVal) {
        // == and != go through compareTo. A Number on either side forces numeric comparison;
        // otherwise text is compared case-insensitively, so Abc == ABC is true. startWith, endWith
        // and the contains operators compare String.valueOf forms case-sensitively.
        switch (op.getWord()) {
            case "==":
                try {
                    return compareTo(leftVal, rightVal) == 0;
                } catch (NumberFormatException e) {
                    return false;
                }
            case "!=":
                try {
                    return compareTo(leftVal, rightVal) != 0;
                } catch (NumberFormatException e) {
                    return true;
                }
            case "<":
                try {
                    return numCompareTo(leftVal, rightVal) < 0;
                } catch (NumberFormatException e) {
                    return false;
                }
            case "<=":
                try {
                    return numCompareTo(leftVal, rightVal) <= 0;
                } catch (NumberFormatException e) {
                    return false;
                }
            case ">":
                try {
                    return numCompareTo(leftVal, rightVal) > 0;
                } catch (NumberFormatException e) {

                    return false;
                }
            case ">=":
                try {
                    return numCompareTo(leftVal, rightVal) >= 0;
                } catch (NumberFormatException e) {
                    return false;
                }
            case "startWith":
                return String.valueOf(leftVal).startsWith(String.valueOf(rightVal));
            case "endWith":
                return String.valueOf(leftVal).endsWith(String.valueOf(rightVal));
            case "contains":
                return String.valueOf(leftVal).contains(String.valueOf(rightVal));
            case "!contains":
                return !String.valueOf(leftVal).contains(String.valueOf(rightVal));
            case "in":
                return in(leftVal, rightVal);
            case "!in":
            case "out":
                return !in(leftVal, rightVal);
            default:
                return false;
        }
    }

    /**
     * A string ending in L or l is parsed as a long without the suffix, and any other string as a
     * double; non-strings are cast to Number. Unparseable text throws NumberFormatException, which
     * compEval catches. Example: "12L" against "11.9999995" gives a delta of 0.0000005, under the
     * tolerance, so the result is 0. "10l" against "9.5" gives 0.5, so the result is 1.
     */
    static int numCompareTo(Object left, Object right) {
        double leftD = 0, rightD = 0;
        if (left instanceof String) {
            String leftStr = (String) left;
            if (leftStr.endsWith("L") || leftStr.endsWith("l")) {
                leftD = Long.valueOf(leftStr.substring(0, leftStr.length() - 1)).doubleValue();
            } else {
                leftD = Double.valueOf(leftStr);
            }
        } else {
            leftD = ((Number) left).doubleValue();
        }
        if (right instanceof String) {
            String rightStr = (String) right;
            if (rightStr.endsWith("L") || rightStr.endsWith("l")) {
                rightD = Long.valueOf(rightStr.substring(0, rightStr.length() - 1)).doubleValue();
            } else {
                rightD = Double.valueOf(rightStr);
            }
        } else {
            rightD = ((Number) right).doubleValue();
        }
        double delta = leftD - rightD;
        if (Math.abs(delta) < 0.000001D) {
            return 0;
        } else {
            return delta < 0 ? -1 : 1;
        }
    }

    /**
     * A null left equals a null right or the text null in any case, and is less than anything
     * else. A null or null-text right makes a non-null left greater. Other pairs compare after
     * upper-casing with Locale.ROOT, so the result does not depend on the default locale.
     */
    static int compareTo(Object left, Object right) {
        if (left instanceof Number || right instanceof Number) {
            return numCompareTo(left, right);
        }
        if (left == null) {
            if (right == null || "null".equalsIgnoreCase(right.toString())) {
                return 0;
            }
            return -1;
        }
        if (right == null || "null".equalsIgnoreCase(right.toString())) {
            return 1;
        }
        return ((String) left).toUpperCase(Locale.ROOT).compareTo(String.valueOf(right).toUpperCase(Locale.ROOT));
    }

    /**
     * The right value is a JSON array, given directly when it starts with [ and otherwise as
     * Base64 with * in place of the = padding, decoded as UTF-8. Membership uses equals, so a left
     * value of "a" matches ["a","b"], but a String never matches a JSON number element.
     */
    private static boolean in(Object leftVal, Object rightVal) {
        String value = (String) rightVal;
        if (!value.startsWith("[")) {
            Base64.Decoder decoder = Base64.getDecoder();
            value = value.replace("*", "=");
            value = new String(decoder.decode(value), StandardCharsets.UTF_8);
        }

        List<Object> list = JSON.parseArray(value, Object.class);
        return list.contains(leftVal);
    }

    /**
     * A result that is itself a ComputeFunc node is evaluated in turn. Any other result is read
     * through its text, so Boolean true and the string TRUE in any case count as true, and
     * everything else as false.
     */
    private static boolean tokenVal(VariableHolder token, Map<String, Variable> context) {
        Object lobj = token.eval(context);
        if (lobj instanceof ComputeFunc) {
            return (Boolean) (((ComputeFunc) lobj).eval(context));
        }
        return Boolean.valueOf(String.valueOf(lobj));
    }

    private static boolean tokenVal(VariableHolder token, Variable var) {
        Object lobj = token.eval(var);
        if (lobj instanceof ComputeFunc) {
            return (Boolean) (((ComputeFunc) lobj).eval(var));
        }
        return Boolean.valueOf(String.valueOf(lobj));
    }

    /**
     * Base of the operator nodes: left is null for NOT, and op is read by COMP for the EQUAL check
     * and by compEval.
     */
    private static abstract class ComputeFunc implements VariableHolder {
        VariableHolder left;
        VariableHolder right;
        ExprParser.Token op;

        ComputeFunc(VariableHolder left, VariableHolder right, ExprParser.Token op) {
            this.left = left;
            this.right = right;
            this.op = op;
        }
    }
}
