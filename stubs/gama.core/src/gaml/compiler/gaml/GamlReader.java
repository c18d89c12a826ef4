/*
 * Stand-in for the host platform's parser of model text (no registry serves it). It reads the plain forms of
 * .gaml and .experiment files: model NAME, import "uri", statements "keyword [name] facet: expr ... ;" or with a
 * { ... } block, declarations with <-, string literals in double or single quotes, binary operators, c ? a : b,
 * x[...], calls, lists and points. It yields the syntax elements of this package, each with its line.
 */
package gaml.compiler.gaml;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Parses with a regex tokenizer and recursive descent and stops at the first unreadable token with
 * an IllegalArgumentException. The host's Xtext-generated parser instead recovers and reports
 * syntax errors as diagnostics.
 */
public final class GamlReader {

	/** Kinds: w word, f facet key (with its colon), s string (without its quotes), n number, p punctuation, e end. */
	private record Token(char kind, String text, int line) {}

	private static final Pattern TOKEN = Pattern.compile("(?<space>\\s+|//[^\\n]*|/\\*(?s:.*?)\\*/)"
			+ "|(?<string>\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*')|(?<facet>[A-Za-z_]\\w*:(?!:))"
			+ "|(?<word>[A-Za-z_]\\w*)|(?<number>\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?\\w*)"
			+ "|(?<punct><-|->|::|<=|>=|!=|==|[-+*/^()\\[\\]{},;.?:<>=!#@])");

	private List<Token> tokens;
	private int index;

	/** Reads a model; a text it cannot read throws an IllegalArgumentException that names the line. */
	public Statement read(final String text) {
		tokens = tokenize(text);
		index = 0;
		final var model = at(new Statement(), 1);
		model.key = "model";
		if (is("model")) {
			next();
			model.name = word();
		}
		while (peek(0).kind() != 'e') {
			if (is("import")) {
				final var declaration = model.add(at(new Import(), next().line()));
				declaration.importURI = string();
				if (is("as")) {
					next();
					word();
				}
			} else statement(model);
		}
		return model;
	}

	private static List<Token> tokenize(final String text) {
		final var result = new ArrayList<Token>();
		final var matcher = TOKEN.matcher(text);
		var line = 1;
		for (var position = 0; position < text.length(); position = matcher.end()) {
			if (!matcher.region(position, text.length()).lookingAt())
				throw new IllegalArgumentException("line " + line + ": unexpected character " + text.charAt(position));
			final var value = matcher.group();
			if (matcher.group("string") != null) result.add(new Token('s', value.substring(1, value.length() - 1), line));
			else if (matcher.group("facet") != null) result.add(new Token('f', value, line));
			else if (matcher.group("word") != null) result.add(new Token('w', value, line));
			else if (matcher.group("number") != null) result.add(new Token('n', value, line));
			else if (matcher.group("punct") != null) result.add(new Token('p', value, line));
			line += value.chars().filter(c -> c == '\n').count();
		}
		result.add(new Token('e', "end of text", line));
		return result;
	}

	private void statement(final Element parent) {
		while (is("@")) { // pragmas such as @no_experiment
			next();
			next();
		}
		if (is(";")) {
			next();
			return;
		}
		final var statement = parent.add(at(new Statement(), peek(0).line()));
		statement.key = word();
		if (is("<")) skip("<", ">"); // type parameters, as in list<int> names
		if ("else".equals(statement.key) && is("if")) {
			statement(statement);
			return;
		}
		if (peek(0).kind() == 'w' && "(".equals(peek(1).text()) && isDefinition()) {
			statement.name = next().text(); // an action or function with its parameters
			skip("(", ")");
		} else if ((peek(0).kind() == 'w' || peek(0).kind() == 's' && "experiment".equals(statement.key))
				&& endsExpression(peek(1)))
			statement.name = next().text();
		else if (!endsExpression(peek(0))) statement.add(expression());
		while (peek(0).kind() == 'f' || is("<-") || is("->")) {
			final var key = next();
			final var facet = statement.add(at(new Facet(), key.line()));
			facet.key = key.text();
			facet.expr = facet.add(expression());
		}
		if (!is("{")) {
			expect(";");
			return;
		}
		next();
		while (!is("}")) {
			if (peek(0).kind() == 'e') throw error("missing }");
			statement(statement);
		}
		next();
	}

	private boolean endsExpression(final Token token) {
		return token.kind() == 'f' || token.kind() == 'e' || token.kind() == 'p'
				&& List.of(";", "{", "<-", "->").contains(token.text());
	}

	private boolean isDefinition() {
		var position = index + 1;
		for (var depth = 0; position < tokens.size(); position++) {
			final var text = tokens.get(position).text();
			if ("(".equals(text)) depth++;
			else if (")".equals(text) && --depth == 0) break;
		}
		return position + 1 < tokens.size() && "{".equals(tokens.get(position + 1).text());
	}

	private void skip(final String open, final String close) {
		var depth = 0;
		do {
			if (peek(0).kind() == 'e') throw error("missing " + close);
			final var text = next().text();
			if (open.equals(text)) depth++;
			else if (close.equals(text)) depth--;
		} while (depth > 0);
	}

	private Expression expression() {
		final var condition = binary(1);
		if (!is("?")) return condition;
		final var result = at(new If(), next().line());
		result.op = "?";
		result.add(condition);
		if (peek(0).kind() == 'f') { // c ? a: b
			final var token = next();
			result.add(at(new Expression(), token.line())).op = token.text().substring(0, token.text().length() - 1);
		} else {
			result.add(expression());
			expect(":");
		}
		result.add(expression());
		return result;
	}

	private Expression binary(final int minimum) {
		var left = unary();
		for (int level; (level = precedence(peek(0))) >= minimum;) {
			final var operator = next();
			final var node = at(new BinaryOperator(), operator.line());
			node.op = operator.text();
			node.add(left);
			node.add(binary(level + 1));
			left = node;
		}
		return left;
	}

	/** A word after an operand is an operator such as "contains" or "at_distance". */
	private static int precedence(final Token token) {
		if (token.kind() == 'w') return switch (token.text()) {
			case "or" -> 1;
			case "and" -> 2;
			default -> 5;
		};
		if (token.kind() != 'p') return 0;
		return switch (token.text()) {
			case "=", "==", "!=", "<", ">", "<=", ">=" -> 3;
			case "::" -> 4;
			case "+", "-" -> 6;
			case "*", "/" -> 7;
			case "^" -> 8;
			default -> 0;
		};
	}

	private Expression unary() {
		if (!is("-") && !is("!") && !is("not")) return postfix(primary());
		final var operator = next();
		final var node = at(new Expression(), operator.line());
		node.op = operator.text();
		node.add(unary());
		return node;
	}

	private Expression postfix(Expression operand) {
		while (is("[") || is(".") || is("#")) {
			final var token = next();
			final Expression node;
			if ("[".equals(token.text())) {
				node = at(new Access(), token.line());
				node.op = "[]";
				node.add(operand);
				arguments(node, "]");
			} else if (".".equals(token.text())) {
				node = at(new BinaryOperator(), token.line());
				node.op = ".";
				node.add(operand);
				node.add(primary());
			} else { // a unit, as in 10 #m
				node = at(new Expression(), token.line());
				node.op = "#" + word();
				node.add(operand);
			}
			operand = node;
		}
		return operand;
	}

	private Expression primary() {
		final var token = next();
		final Expression node;
		switch (token.kind()) {
			case 's' -> node = at(new StringLiteral(), token.line());
			case 'n' -> node = at(new Expression(), token.line());
			case 'w' -> {
				node = at(new Expression(), token.line());
				if (is("(")) {
					next();
					arguments(node, ")");
				}
			}
			case 'p' -> {
				if ("#".equals(token.text())) { // a constant or unit, as in #red
					node = at(new Expression(), token.line());
					node.op = "#" + word();
					return node;
				}
				final var close = switch (token.text()) {
					case "(" -> ")";
					case "[" -> "]";
					case "{" -> "}";
					default -> throw error("unexpected " + token.text(), token);
				};
				if ("(".equals(token.text())) {
					final var inner = expression();
					if (is(")")) {
						next();
						return inner;
					}
					expect(",");
					node = at(new Expression(), token.line());
					node.add(inner);
				} else node = at(new Expression(), token.line());
				node.op = token.text() + close;
				arguments(node, close);
				return node;
			}
			default -> throw error("unexpected " + token.text(), token);
		}
		if (node.op == null) node.op = token.text();
		return node;
	}

	/** Items up to the closing token, separated by commas; a facet-shaped one is a named argument. */
	private void arguments(final Element node, final String close) {
		while (!is(close)) {
			if (peek(0).kind() == 'f') {
				final var key = next();
				final var facet = node.add(at(new Facet(), key.line()));
				facet.key = key.text();
				facet.expr = facet.add(expression());
			} else node.add(expression());
			if (!is(close)) expect(",");
		}
		next();
	}

	private static <T extends Element> T at(final T element, final int line) {
		element.line = line;
		return element;
	}

	private Token peek(final int ahead) {
		return tokens.get(Math.min(index + ahead, tokens.size() - 1));
	}

	private boolean is(final String text) {
		return peek(0).kind() != 's' && peek(0).kind() != 'e' && peek(0).text().equals(text);
	}

	private Token next() {
		final var token = peek(0);
		if (token.kind() == 'e') throw error("unexpected end of text");
		index++;
		return token;
	}

	private void expect(final String text) {
		if (!is(text)) throw error("expected " + text);
		index++;
	}

	private String word() {
		if (peek(0).kind() != 'w') throw error("expected a name");
		return next().text();
	}

	private String string() {
		if (peek(0).kind() != 's') throw error("expected a string");
		return next().text();
	}

	private IllegalArgumentException error(final String message) {
		return error(message + " at " + peek(0).text(), peek(0));
	}

	private static IllegalArgumentException error(final String message, final Token token) {
		return new IllegalArgumentException("line " + token.line() + ": " + message);
	}
}
