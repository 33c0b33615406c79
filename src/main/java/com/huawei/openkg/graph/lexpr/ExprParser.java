/*
 * Splits a rule expression into a flat list of Token objects and then reorders that list into
 * postfix (reverse Polish) order. parseExpr scans the text left to right and asks a character trie
 * for the longest operator word starting at each position. Text between operators becomes VALUE
 * tokens. generateReversePolish then runs a shunting-yard pass driven by each operator's priority,
 * where a smaller number binds tighter. The trie is filled once by the static block from the keys
 * of Token.MAPPING, so an operator word is recognised only if a Token constant registered it.
 */
package com.huawei.openkg.graph.lexpr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.function.Function;

public class ExprParser {
    /**
     * Its trie holds the words of every Token constant; the static block below adds them.
     */
    public static final ExprParser PARSER = new ExprParser();

    public static enum TokenType {
        COP, LOP, VALUE, BRACKET;
    }

    public static class Token {
        /**
         * Filled by the constructors of non-VALUE tokens with one entry per spelling, so aliases
         * such as "=" and "==" lead to the same constant. A later token reusing a spelling would
         * replace the earlier entry, and operand tokens never enter it.
         */
        private static final Map<String, Token> MAPPING = new HashMap<>();

        // 注意大小写
        public static final Token LESS_OR_EQUAL = new Token(6, "<=");
        public static final Token LESS = new Token(6, "<");
        public static final Token GREATER_OR_EQUAL = new Token(6, ">=");
        public static final Token GREATER = new Token(6, ">");
        // 注意大小写
        public static final Token NOT_EQUAL = new Token(7, "!=");
        /**
         * Both spellings map here, but getWord still reports "==" even when the text used "=".
         */
        public static final Token EQUAL = new Token(7, "==", "=");
        public static final Token NOT_CONTAINS = new Token(7, "!contains");
        public static final Token CONTAINS = new Token(7, "contains");
        public static final Token IN = new Token(7, "in");
        public static final Token OUT = new Token(7, "out", "!in");
        public static final Token STARTWITH = new Token(7, "startWith", "startwith");
        public static final Token ENDWITH = new Token(7, "endWith", "endwith");
        // 注意大小写
        public static final Token AND = new Token(11, TokenType.LOP, "&&");
        public static final Token OR = new Token(12, TokenType.LOP, "||");
        /**
         * Priority 2 binds tighter than any comparison, so the tokens of "!a == b" become a ! b
         * ==, negating a before it is compared.
         */
        public static final Token NOT = new Token(2, TokenType.LOP, "!");

        /**
         * Priority 1 is the smallest of all operators, so in procOp a "(" is never looser than the
         * stacked operator and pops nothing when pushed.
         */
        public static final Token L_BRACKET = new Token(1, TokenType.BRACKET, "(");
        public static final Token R_BRACKET = new Token(1, TokenType.BRACKET, ")");

        private List<Object> tokens = new ArrayList<>();
        private ExprParser.TokenType type = ExprParser.TokenType.COP;
        /**
         * Smaller numbers bind tighter: "!" is 2, the "<" family 6, equality and text tests 7,
         * "&&" 11 and "||" 12, while operands hold -1.
         */
        private int priority;

        Token(int priority, Object ... ops) {
            this(priority, ExprParser.TokenType.COP, ops);
        }

        Token(int priority, ExprParser.TokenType type, Object ... ops) {
            this.type = type;
            this.priority = priority;
            tokens.addAll(Arrays.asList(ops));
            if(type != TokenType.VALUE) {
                for(Object token : ops) {
                    MAPPING.put(String.valueOf(token), this);
                }
            }
        }

        public Token(Object token) {
            tokens.add(token);
            type = ExprParser.TokenType.VALUE;
            priority = -1;
        }

        /**
         * Reads the shared map and ignores this instance, so any Token, even an operand, resolves
         * an operator spelling; unknown words give null.
         */
        public Token get(String tokenWord) {
            return MAPPING.get(tokenWord);
        }

        public ExprParser.TokenType getType() {
            return type;
        }

        public int getPriority() {
            return priority;
        }

        public String getWord() {
            return String.valueOf(tokens.get(0));
        }

        public Object getTokenObj() {
            return tokens.get(0);
        }

        void update(String word) {
            if(type == ExprParser.TokenType.VALUE) {
                tokens.clear();
                tokens.add(word);
            }
        }

        @Override
        public String toString() {
            return tokens.get(0) + "@" + type.ordinal();
        }
    }

    static {
        // Token initialises first and never waits on this class, so two threads starting at the
        // two classes cannot deadlock; then all operators are registered in the trie.
        Token.MAPPING.keySet().forEach(PARSER::add);
    }

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-_/:";
    private TrieNode root = new TrieNode();
    private ExprParser() {
    }

    /**
     * 对规则表达式进行预处理, 拆分为基础块: (表达式, 逻辑运算符, 常量)
     * 表达式格式为: root.property.subproperty
     * @param expr
     * @return
     */
    public List<Token> parseExpr(CharSequence expr) {
        return parseExpr(expr, word -> word);
    }

    /**
     * 对规则表达式进行预处理, 拆分为基础块: (表达式, 逻辑运算符, 常量)
     * 表达式格式为: root.property.subproperty
     * @param expr
     * @return
     */
    public List<Token> parseExpr(CharSequence expr, Function<String, String> normalizer) {
        List<Token> rlts = new LinkedList<>();
        if(expr == null || expr.length() == 0)
            return rlts;
        StringBuilder buf = new StringBuilder();

        // Example: "a.b >= 3 && !c" yields VALUE "a.b", GREATER_OR_EQUAL, VALUE "3", AND, NOT,
        // VALUE "c". Spaces around operators vanish because leading ones are never buffered and
        // trailing ones are trimmed.
        for(int i = 0; i < expr.length(); ) {
            TrieNode tokenWord = find(expr, i);
            if(tokenWord != null && validToken(expr, i, tokenWord)) {
                String nonToken = buf.toString().trim();
                if(nonToken.isEmpty() == false)
                    rlts.add(new Token(-1, TokenType.VALUE, normalizer.apply(nonToken)));

                // Reusing the shared constants matters, because generateReversePolish finds
                // brackets by identity (==) rather than by word.
                Token token = Token.MAPPING.get(tokenWord.word());
                rlts.add(token);
                // Advance by the matched spelling rather than getWord, since "=" is one character
                // shorter than "==".
                i += tokenWord.word().length();

                buf.setLength(0);
            } else {
                if(buf.length() > 0)
                    buf.append(expr.charAt(i));
                else
                    spaceProc(expr, buf, i);

                ++i;
            }
        }

        String nonToken = buf.toString().trim();
        if(nonToken.isEmpty() == false)
            rlts.add(new Token(-1, TokenType.VALUE, normalizer.apply(nonToken)));

        return rlts;
    }

    private void spaceProc(CharSequence expr, StringBuilder buf, int i) {
        if(' ' != expr.charAt(i))
            buf.append(expr.charAt(i));
    }

    /**
     * Operands go straight to vStack, which acts as the output queue, and operators wait on
     * opStack until a looser operator, a ")" or the end pops them. Equal priorities do not pop, so
     * "a && b && c" becomes a b c && &&. A null input yields a new empty list; an empty list is
     * returned as it is.
     */
    public List<Token> generateReversePolish(List<Token> tokens) {
        if(tokens == null || tokens.isEmpty())
            return tokens == null ? new ArrayList<>() : tokens;

        Stack<Token> opStack = new Stack<>();
        Stack<Token> vStack = new Stack<>();

        for(Token token : tokens) {
            if(token.getType() == TokenType.VALUE) {
                vStack.push(token);
            } else if(token == Token.R_BRACKET){
                // Moves operators out through the matching "(", and both brackets are dropped; a
                // ")" with no open "(" makes opStack.pop throw EmptyStackException.
                procRBracket(opStack, vStack);
            } else {
                if(opStack.empty()) {
                    opStack.push(token);
                    continue;
                }

                procOp(opStack, vStack, token);
            }
        }

        while(!opStack.empty())
            vStack.push(opStack.pop());

        List<Token> rltList = new ArrayList<>();
        // Stack extends Vector, so toArray lists items bottom to top, which is the order they were
        // pushed and thus the postfix order.
        Object[] array = vStack.toArray();
        for(int i = 0; i < array.length; ++i)
            rltList.add((Token) array[i]);

        return rltList;
    }

    private void procOp(Stack<Token> opStack, Stack<Token> vStack, Token token) {
        Token preOperator = opStack.peek();
        if(preOperator == Token.L_BRACKET) {
            opStack.push(token);
        } else if(token.getPriority() <= preOperator.getPriority()){
            opStack.push(token);
        } else {
            // Every stacked operator that binds tighter goes out first, up to a "(".
            while(!opStack.empty() && opStack.peek() != Token.L_BRACKET
                && token.getPriority() > opStack.peek().getPriority())
                vStack.push(opStack.pop());
            opStack.push(token);
        }
    }

    private void procRBracket(Stack<Token> opStack, Stack<Token> vStack) {
        Token popToken = null;
        while((popToken = opStack.pop()) != Token.L_BRACKET) {
            vStack.push(popToken);
        }
    }

    /**
     * Returns the longest word on the path that validToken accepts, so "<=" wins over "<", and "!"
     * still matches before a name such as "isActive" although "!in" shares its start.
     */
    private TrieNode find(CharSequence expr, int start) {
        TrieNode node = null;
        HashMap<Character, TrieNode> children = root.children;
        for(int index = start; index < expr.length(); ++index) {
            TrieNode next = children.get(expr.charAt(index));
            if(next == null)
                return node;

            if(next.word() != null && validToken(expr, start, next))
                node = next;
            children = next.children;
        }

        return node;
    }

    /**
     * A match is rejected only when a character from CHARS touches a character from CHARS at the
     * same edge of the operator. So "in" inside "index" or "a.in" fails, while "<" is never
     * blocked. Positions outside the text count as spaces.
     */
    private boolean validToken(CharSequence expr, int start, TrieNode tokenWord) {
        char left = start > 0 ? expr.charAt(start - 1) : ' ';
        char right = expr.length() > start + tokenWord.word().length() ? expr.charAt(start + tokenWord.word().length()) : ' ';
        char leftTokenChar = tokenWord.word().charAt(0);
        char rightTokenChar = tokenWord.word().charAt(tokenWord.word().length() - 1);
        if(CHARS.indexOf(left) >= 0 && CHARS.indexOf(leftTokenChar) >= 0)
            return false;
        if(CHARS.indexOf(right) >= 0 && CHARS.indexOf(rightTokenChar) >= 0)
            return false;

        return true;
    }

    /**
     * Follows or creates one node per character and marks only the last node, so "!", "!=", "!in"
     * and "!contains" share their first node.
     */
    private void add(String word) {
        HashMap<Character, TrieNode> children = root.children;
        for(int i = 0; i < word.length(); ++i) {
            char character = word.charAt(i);
            TrieNode node = children.get(character);
            if(node == null) {
                node = new TrieNode();
                children.put(character, node);
            }

            children = node.children;
            if(i == word.length() - 1)
                node.setWord(word);
        }
    }

    private static class TrieNode {
        private String word = null;
        private HashMap<Character, TrieNode> children = new HashMap<>();

        String word() {
            return word;
        }

        void setWord(String word) {
            this.word = word;
        }
    }
}
