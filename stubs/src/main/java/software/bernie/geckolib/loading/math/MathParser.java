// Stand-in for GeckoLib's software.bernie.geckolib.loading.math.MathParser.
package software.bernie.geckolib.loading.math;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleSupplier;

import software.bernie.geckolib.loading.math.function.MathFunction;
import software.bernie.geckolib.loading.math.value.Constant;
import software.bernie.geckolib.loading.math.value.Variable;

/**
 * Compiles Molang expressions into lazily evaluated {@link MathValue} trees: numbers, true/false,
 * variables (short prefixes q. v. c. t. are expanded), + - * /, parentheses, unary minus and calls
 * of registered functions. Unknown variables are created with the value 0, like GeckoLib does.
 */
public final class MathParser {
    private static final Map<String, Variable> VARIABLES = new ConcurrentHashMap<>();
    private static final Map<String, MathFunction.Factory<?>> FUNCTIONS = new ConcurrentHashMap<>();

    private MathParser() {}

    public static void registerVariable(Variable variable) {
        VARIABLES.put(variable.name(), variable);
    }

    public static void setVariable(String name, DoubleSupplier value) {
        getVariableFor(name).set(value);
    }

    static Variable getVariableFor(String name) {
        return VARIABLES.computeIfAbsent(expandAlias(name), key -> new Variable(key, 0));
    }

    public static void registerFunction(String name, MathFunction.Factory<?> factory) {
        FUNCTIONS.put(name, factory);
    }

    public static MathValue parseJson(JsonElement element) {
        if (element instanceof JsonPrimitive primitive) {
            if (primitive.isNumber())
                return new Constant(primitive.getAsDouble());
            if (primitive.isBoolean())
                return new Constant(primitive.getAsBoolean() ? 1 : 0);
            return compileMolang(primitive.getAsString());
        }
        throw new IllegalArgumentException("Cannot parse " + element + " as a Molang value");
    }

    public static MathValue compileMolang(String expression) {
        return new Parser(expression).parse();
    }

    private static String expandAlias(String name) {
        int dot = name.indexOf('.');
        if (dot < 0)
            return name;
        String rest = name.substring(dot);
        return switch (name.substring(0, dot)) {
            case "q" -> "query" + rest;
            case "v" -> "variable" + rest;
            case "c" -> "context" + rest;
            case "t" -> "temp" + rest;
            default -> name;
        };
    }

    private record Operation(char operator, MathValue left, MathValue right) implements MathValue {
        @Override
        public double get() {
            double a = this.left.get();
            double b = this.right.get();
            // This stub has only these four operators. GeckoLib's Molang parser also handles
            // comparisons, logical operators and the ternary.
            return switch (this.operator) {
                case '+' -> a + b;
                case '-' -> a - b;
                case '*' -> a * b;
                default -> a / b;
            };
        }
    }

    private record Negative(MathValue value) implements MathValue {
        @Override
        public double get() {
            return -this.value.get();
        }
    }

    /** Recursive descent over the expression text. */
    private static final class Parser {
        private final String text;
        private int pos = 0;

        Parser(String text) {
            this.text = text;
        }

        MathValue parse() {
            MathValue value = expression();
            skipSpaces();
            if (this.pos < this.text.length())
                throw error("Unexpected '" + this.text.charAt(this.pos) + "'");
            return value;
        }

        private MathValue expression() {
            MathValue value = term();
            while (true) {
                if (accept('+'))
                    value = new Operation('+', value, term());
                else if (accept('-'))
                    value = new Operation('-', value, term());
                else
                    return value;
            }
        }

        private MathValue term() {
            MathValue value = factor();
            while (true) {
                if (accept('*'))
                    value = new Operation('*', value, factor());
                else if (accept('/'))
                    value = new Operation('/', value, factor());
                else
                    return value;
            }
        }

        private MathValue factor() {
            if (accept('-'))
                return new Negative(factor());
            if (accept('+'))
                return factor();
            if (accept('(')) {
                MathValue value = expression();
                expect(')');
                return value;
            }
            skipSpaces();
            if (this.pos >= this.text.length())
                throw error("Unexpected end of expression");
            char c = this.text.charAt(this.pos);
            if (Character.isDigit(c) || c == '.')
                return number();
            if (Character.isLetter(c) || c == '_')
                return name();
            throw error("Unexpected '" + c + "'");
        }

        private MathValue number() {
            int start = this.pos;
            while (this.pos < this.text.length() && (Character.isDigit(this.text.charAt(this.pos)) || this.text.charAt(this.pos) == '.'))
                this.pos++;
            try {
                return new Constant(Double.parseDouble(this.text.substring(start, this.pos)));
            } catch (NumberFormatException e) {
                throw error("Bad number '" + this.text.substring(start, this.pos) + "'");
            }
        }

        private MathValue name() {
            int start = this.pos;
            while (this.pos < this.text.length() && (Character.isLetterOrDigit(this.text.charAt(this.pos)) || this.text.charAt(this.pos) == '_' || this.text.charAt(this.pos) == '.'))
                this.pos++;
            String name = expandAlias(this.text.substring(start, this.pos));

            if (accept('(')) {
                MathFunction.Factory<?> factory = FUNCTIONS.get(name);
                if (factory == null)
                    throw error("Unknown function '" + name + "'");
                List<MathValue> args = new ArrayList<>();
                if (!accept(')')) {
                    do {
                        args.add(expression());
                    } while (accept(','));
                    expect(')');
                }
                return factory.create(args.toArray(new MathValue[0]));
            }
            if (name.equalsIgnoreCase("true"))
                return new Constant(1);
            if (name.equalsIgnoreCase("false"))
                return new Constant(0);
            return getVariableFor(name);
        }

        private void skipSpaces() {
            while (this.pos < this.text.length() && Character.isWhitespace(this.text.charAt(this.pos)))
                this.pos++;
        }

        private boolean accept(char c) {
            skipSpaces();
            if (this.pos < this.text.length() && this.text.charAt(this.pos) == c) {
                this.pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!accept(c))
                throw error("Expected '" + c + "'");
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " at " + this.pos + " in Molang expression \"" + this.text + "\"");
        }
    }
}
