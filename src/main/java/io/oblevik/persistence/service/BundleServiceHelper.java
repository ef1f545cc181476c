/*
 * Package-private helper that delegates diffing to DiffHelper and CLOB unmarshalling to
 * BundleMarshaller. The no-argument constructor builds new instances of both, while the other
 * constructor lets callers supply them.
 */
package io.oblevik.persistence.service;

import io.oblevik.persistence.dao.BundleHeader;
import io.oblevik.persistence.marshaller.BundleMarshaller;
import io.oblevik.persistence.marshaller.LobData;
import io.oblevik.persistence.model.value.Bundle;
import io.oblevik.persistence.sync.diff.BundleDiff;

class BundleServiceHelper {

    private final DiffHelper diffHelper;
    private final BundleMarshaller marshaller;

    BundleServiceHelper() {
        this(new DiffHelper(), new BundleMarshaller());
    }

    BundleServiceHelper(DiffHelper diffHelper, BundleMarshaller marshaller) {
        this.diffHelper = diffHelper;
        this.marshaller = marshaller;
    }

    BundleDiff diff(Bundle prev, Bundle next) {
        return diffHelper.diff(prev, next);
    }

    /**
     * Reads the header's CLOB and unmarshals it into LobData, which BundleServiceImpl then merges
     * into a loaded bundle.
     */
    LobData unmarshallClob(BundleHeader header) {
        return marshaller.unmarshall(header.getClob());
    }
}
