package pl.dormezo.hyperon.persistence.config;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Scanner;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.persistence.model.def.BundleDef;
import pl.dormezo.hyperon.persistence.model.def.EntityTypeState;

public class DefinitionParser {
	private final DefinitionBuilder builder = new DefinitionBuilder();
	private final String text;
	private String line;
	private Queue<String> tokens; 
	private String description;
	private EntityTypeState persistenceState = EntityTypeState.PERSISTENT;


	public DefinitionParser(String text) {
		this.text = text;
	}

	public BundleDef parse() {
		try (Scanner scanner = new Scanner(text)) {
			while (scanner.hasNextLine()) {
				// The description is cleared for every line. The persistence state is not cleared
				// here: a "@transient" on a blank line carries over to the next def or property.
				reset();
				line = scanner.nextLine();

				// "@desc" is cut off before "#" is handled, so a "#" inside a description stays
				// part of it.
				if (line.contains("@desc")) {
					int ix = line.indexOf("@desc");
					description = line.substring(ix + "@desc".length()).trim();
					line = line.substring(0, ix);
				}
				if (line.contains("#")) {
					line = line.substring(0, line.indexOf('#'));
				}
				line = line.trim();

				if (line.startsWith("@transient")) {
					line = line.substring("@transient".length());
					persistenceState = EntityTypeState.TRANSIENT;
				}

				if (!StringUtils.isBlank(line)) {
					parseLine();
				}
			}
		}

		return builder.build();
	}


	private void reset() {
		line = null;
		description = null;
	}

	private void resetPersistenceState(){
		persistenceState = EntityTypeState.PERSISTENT;
	}

	private void parseLine() {
		parseTokens();

		if ("def".equals(peek())) {
			startDef();
		} else {
			readProperty();
		}
	}

	private void startDef() {
		skip();

		String name = next();
		String table = null;

		// Tokens other than "table" are ignored. If "table" appears more than once, the last one
		// wins.
		while (true) {
			String token = next();
			if (token == null) {
				break;
			}

			if ("table".equals(token)) {
				// -- <table-name>
				table = next();
			}
		}

		if (isNameOfRoot(name)) {
			builder.startEntity(getNameOfRoot(name), table, true);
		} else {
			builder.startEntity(name, table, false);
		}

		if (description != null) {
			builder.setEntityDescription(description);
		}
		builder.setEntityPersistence(persistenceState);
		resetPersistenceState();
	}

	private boolean isNameOfRoot(String name) {
		// A root is either "/Name", which has the slash stripped, or the literal name "Bundle".
		return name.startsWith("/") ||
				"Bundle".equals(name);
	}
	
	private String getNameOfRoot(String name) {
		return name.startsWith("/") ?
				name.substring(1) :
				name;
	}

	private void readProperty() {
		// <propName>
		String name = next();
		boolean collection = false;

		// <type>
		String type = next();
		// A trailing "*" marks a collection. For example, "items Item*" gives type "Item" with the
		// collection flag set.
		if (type.endsWith("*")) {
			type = type.substring(0, type.length() - "*".length());
			collection = true;
		}

		builder.setAttr(name, collection, type);

		while (true) {
			String token = next();
			if (token == null) {
				break;
			}

			if ("column".equals(token)) {
				String column = getColumnName(name);
				builder.setColumnMapping(column, type, name);
			}
		}

		builder.setAttrDescription(name, description);
		builder.setAttrPersistence(name, persistenceState);
		resetPersistenceState();
	}

	private String getColumnName(String propertyName) {
		String column = next();
		// A bare "column" maps to a column named after the property.
		return column != null ? column : propertyName;
	}



	private void parseTokens() {
		tokens = new LinkedList<>();
		for (String token : DefinitionKeyword.SPLIT_PATTERN.split(line)) {
			if (StringUtils.isNotBlank(token)) {
				tokens.add(token.trim());
			}
		}
	}
	
	private String next() {
		return tokens.poll();
	}
	
	private String peek() {
		return tokens.peek();
	}
	
	private void skip() {
		tokens.poll();
	}
}
