package me.calrotia.animorph.client.molang;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.loading.math.MathParser;
import software.bernie.geckolib.loading.math.MathValue;

/**
 * Compiles animator-controller conditions. GeckoLib's parser has no comparison or logic operators,
 * so {@code == != < <= > >= && || !} are first rewritten into calls of the functions
 * MolangQueriesRegistry registers: {@code q.is_flying == 1 && !v.x} becomes
 * {@code and(eq(q.is_flying, 1), not(v.x))}. Precedence, tightest first: {@code !}, arithmetic
 * (left as it is for GeckoLib), {@code < <= > >=}, {@code == !=}, {@code &&}, {@code ||}.
 */
public final class MolangPreprocessor {

    private MolangPreprocessor() {
    }

    /**
     * Returns null for a blank condition, which controllers treat as always true. A condition
     * that cannot be read throws IllegalArgumentException.
     */
    @Nullable
    public static MathValue preprocess(String molangExpression) {
        if (molangExpression == null || molangExpression.isBlank()) {
            return null;
        }
        return MathParser.compileMolang(new Rewriter(tokenize(molangExpression)).rewrite());
    }

    /**
     * Names and numbers are single tokens (dots included, as in {@code q.is_flying} or
     * {@code 0.5}); so are the two-character operators. Any other character is a token of its own.
     */
    private static List<String> tokenize(String expression) {
        List<String> tokens = new ArrayList<>();
        int pos = 0;
        while (pos < expression.length()) {
            char c = expression.charAt(pos);
            if (Character.isWhitespace(c)) {
                pos++;
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
                int start = pos;
                while (pos < expression.length() && (Character.isLetterOrDigit(expression.charAt(pos))
                        || expression.charAt(pos) == '_' || expression.charAt(pos) == '.')) {
                    pos++;
                }
                tokens.add(expression.substring(start, pos));
            } else if (expression.startsWith("==", pos) || expression.startsWith("!=", pos) || expression.startsWith("<=", pos)
                    || expression.startsWith(">=", pos) || expression.startsWith("&&", pos) || expression.startsWith("||", pos)) {
                tokens.add(expression.substring(pos, pos + 2));
                pos += 2;
            } else {
                tokens.add(String.valueOf(c));
                pos++;
            }
        }
        return tokens;
    }

    /**
     * Recursive descent over the tokens, one method per precedence level, each returning the
     * rewritten text of what it read.
     */
    private static final class Rewriter {
        private final List<String> tokens;
        private int pos = 0;

        private Rewriter(List<String> tokens) {
            this.tokens = tokens;
        }

        private String rewrite() {
            String result = or();
            if (this.pos < this.tokens.size()) {
                throw new IllegalArgumentException("Unexpected '" + this.tokens.get(this.pos) + "' in condition " + String.join(" ", this.tokens));
            }
            return result;
        }

        private String or() {
            String left = and();
            while (accept("||")) {
                left = "or(" + left + ", " + and() + ")";
            }
            return left;
        }

        private String and() {
            String left = equality();
            while (accept("&&")) {
                left = "and(" + left + ", " + equality() + ")";
            }
            return left;
        }

        private String equality() {
            String left = relational();
            while (true) {
                if (accept("==")) {
                    left = "eq(" + left + ", " + relational() + ")";
                } else if (accept("!=")) {
                    left = "neq(" + left + ", " + relational() + ")";
                } else {
                    return left;
                }
            }
        }

        private String relational() {
            String left = arithmetic();
            while (true) {
                if (accept("<")) {
                    left = "lt(" + left + ", " + arithmetic() + ")";
                } else if (accept("<=")) {
                    left = "lte(" + left + ", " + arithmetic() + ")";
                } else if (accept(">")) {
                    left = "gt(" + left + ", " + arithmetic() + ")";
                } else if (accept(">=")) {
                    left = "gte(" + left + ", " + arithmetic() + ")";
                } else {
                    return left;
                }
            }
        }

        /**
         * Operands joined by arithmetic operators, copied as they are for GeckoLib to compile.
         */
        private String arithmetic() {
            StringBuilder builder = new StringBuilder(unary());
            while (this.pos < this.tokens.size() && "+-*/%^".contains(this.tokens.get(this.pos))) {
                builder.append(' ').append(this.tokens.get(this.pos++)).append(' ').append(unary());
            }
            return builder.toString();
        }

        private String unary() {
            if (accept("!")) {
                return "not(" + unary() + ")";
            }
            if (accept("-")) {
                return "-" + unary();
            }
            return primary();
        }

        /**
         * A parenthesised condition, a function call whose arguments are conditions, or a single
         * name or number.
         */
        private String primary() {
            if (accept("(")) {
                String inner = or();
                expect(")");
                return "(" + inner + ")";
            }
            if (this.pos >= this.tokens.size()) {
                throw new IllegalArgumentException("Condition ends too early: " + String.join(" ", this.tokens));
            }
            String token = this.tokens.get(this.pos++);
            if (!accept("(")) {
                return token;
            }
            List<String> arguments = new ArrayList<>();
            if (!accept(")")) {
                do {
                    arguments.add(or());
                } while (accept(","));
                expect(")");
            }
            return token + "(" + String.join(", ", arguments) + ")";
        }

        private boolean accept(String token) {
            if (this.pos < this.tokens.size() && this.tokens.get(this.pos).equals(token)) {
                this.pos++;
                return true;
            }
            return false;
        }

        private void expect(String token) {
            if (!accept(token)) {
                throw new IllegalArgumentException("Expected '" + token + "' in condition " + String.join(" ", this.tokens));
            }
        }
    }
}
