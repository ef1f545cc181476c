/*
 * Turns line-based definition text into a BundleDef through a DefinitionBuilder. Each line loses
 * its @desc text and # comment, notes a leading @transient marker, and is split into queued
 * tokens; a line starting with def opens an entity, and any other non-blank line is read as an
 * attribute. Description and persistence state are fields that the next def or attribute line
 * consumes.
 */
package io.oblevik.persistence.config;

import io.oblevik.persistence.model.def.BundleDef;
import io.oblevik.persistence.model.def.EntityTypeState;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Scanner;

import org.apache.commons.lang3.StringUtils;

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
                reset();
                line = scanner.nextLine();
                // @desc is cut before # so a # inside a description is kept; the description is
                // everything after the first @desc, trimmed.
                if (line.contains(DefinitionKeyword.TOKEN_DESC)) {
                    int ix = line.indexOf(DefinitionKeyword.TOKEN_DESC);
                    description = line.substring(ix + DefinitionKeyword.TOKEN_DESC.length()).trim();
                    line = line.substring(0, ix);
                }
                if (line.contains("#")) {
                    line = line.substring(0, line.indexOf('#'));
                }
                line = line.trim();
                // A line holding only @transient becomes blank and is skipped, yet reset leaves
                // persistenceState alone, so TRANSIENT applies to the next def or attribute line,
                // as in the printer's output.
                if (line.startsWith(DefinitionKeyword.TOKEN_TRANSIENT)) {
                    line = line.substring(DefinitionKeyword.TOKEN_TRANSIENT.length());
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

    private void resetPersistenceState() {
        persistenceState = EntityTypeState.PERSISTENT;
    }

    private void parseLine() {
        parseTokens();
        if (DefinitionKeyword.TOKEN_DEF.equals(peek())) {
            startDef();
        } else {
            readProperty();
        }
    }

    //def NAME table TABLE @desc DESCRIPTION
    private void startDef() {
        // For 'def order table ORDERS' the tokens are def, order, table, ORDERS: name becomes
        // order and table ORDERS; a table keyword with nothing after it leaves table null, and
        // other tokens are ignored.
        skip();    // skip keyword
        String name = next();
        String table = null;
        while (true) {
            String token = next();
            if (token == null) {
                break;
            }
            if (DefinitionKeyword.TOKEN_TABLE.equals(token)) {
                table = next();
            }
        }
        // A leading slash, or the bundle definition's own name, marks the root entity; the slash
        // is stripped, mirroring DefinitionPrinter's type label.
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
        return name.startsWith("/") || BundleDef.BUNDLE_DEF_NAME.equals(name);
    }

    private String getNameOfRoot(String name) {
        return name.startsWith("/") ? name.substring(1) : name;
    }



    //NAME TYPE [column COLUMN] @desc DESCRIPTION
    private void readProperty() {
        String name = next();
        boolean collection = false;
        String type = next();
        // A trailing * marks a collection: 'items line*' yields type line with collection true.
        if (type.endsWith(DefinitionKeyword.TOKEN_MULTI)) {
            type = type.substring(0, type.length() - DefinitionKeyword.TOKEN_MULTI.length());
            collection = true;
        }
        builder.setAttr(name, collection, type);
        while (true) {
            String token = next();
            if (token == null) {
                break;
            }
            if (DefinitionKeyword.TOKEN_COLUMN.equals(token)) {
                // column takes the following token as the column name, or the property name when
                // column is the last token; for 'id long column' the column is id.
                String column = getColumnName(name);
                builder.setColumnMapping(column, type, name);
            }
        }
        // Called even when description is null; the state reset here stops one @transient marker
        // from carrying on to later lines.
        builder.setAttrDescription(name, description);
        builder.setAttrPersistence(name, persistenceState);
        resetPersistenceState();
    }

    private String getColumnName(String propertyName) {
        String column = next();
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

    //util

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
