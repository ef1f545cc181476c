/*
 * Turns the sandbox fetched from the DAO for a profile into a BundleDef through SandboxConverter.
 * getDefinition rejects a missing sandbox, or one with no entities, with
 * OblevikPersistenceException, and otherwise converts the entities. The resulting definition is
 * printed only when debug logging is on. The one-argument form passes false for both the
 * extractAll and the suggestedValues flag.
 */
package io.oblevik.persistence.sandbox;

import io.oblevik.persistence.config.DefinitionPrinter;
import io.oblevik.persistence.exception.OblevikPersistenceException;
import io.oblevik.persistence.model.def.BundleDef;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class GmoSandboxLoader {

    private static final Logger log = LoggerFactory.getLogger(GmoSandboxLoader.class);

    private final SandboxConverter converter = new SandboxConverter();

    private final GmoSandboxDao sandboxDao;

    public GmoSandboxLoader(GmoSandboxDao sandboxDao) {
        this.sandboxDao = sandboxDao;
    }

    public BundleDef getDefinition(String profile) {
        return getDefinition(profile, false, false);
    }

    public BundleDef getDefinition(String profile, boolean extractAll, boolean suggestedValues) {

        GmoSandbox sandbox = getSandbox(profile, extractAll, suggestedValues);

        if (sandbox != null && !CollectionUtils.isEmpty(sandbox.getEntities())) {
            BundleDef def = converter.createDef(sandbox.getEntities());
            // The guard avoids building the printed form of the whole definition when debug output
            // would be discarded.
            if (log.isDebugEnabled()) {
                log.debug("loaded definition for profile {}:\n{}", profile, DefinitionPrinter.standardPrinter(def).print());
            }
            return def;
        } else {
            throw new OblevikPersistenceException("Sandbox not found for profile: " + profile);
        }
    }

    public GmoSandbox getSandbox(String profile, boolean extractAll, boolean suggestedValues) {
        return sandboxDao.getSandbox(profile, extractAll, suggestedValues);
    }


}
