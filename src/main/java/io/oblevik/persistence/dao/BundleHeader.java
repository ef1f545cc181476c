/*
 * Immutable snapshot of a loaded bundle's metadata: id, revision, creation and update dates, clob
 * text and root Tuple. All of it is set once in the constructor, which stores the given Date
 * references as they are and hands them back unchanged from the getters.
 */
package io.oblevik.persistence.dao;

import java.util.Date;

/**
 * Bundle header holds metadata of a loaded Bundle: identity, revision, dates, clob and root tuple.
 */
public class BundleHeader {

    private final long id;
    private final int revision;
    private final Date created;
    private final Date updated;
    private final String clob;
    private final Tuple tuple;

    /**
     * Uses String.hashCode of the clob, so equal clob text gives equal hashes. A null clob makes
     * this throw NullPointerException.
     */
    public int getClobHash() {
        return clob.hashCode();
    }

    @Override
    public String toString() {
        // Embeds the whole clob text and the tuple's own toString, so the output grows with the
        // clob's size.
        return "BundleHeader{" +
                "id=" + id +
                ", revision=" + revision +
                ", created=" + created +
                ", updated=" + updated +
                ", clob='" + clob + '\'' +
                ", tuple=" + tuple +
                '}';
    }

    public long getId() {
        return id;
    }

    public int getRevision() {
        return revision;
    }

    public Date getCreated() {
        return created;
    }

    public Date getUpdated() {
        return updated;
    }

    public String getClob() {
        return clob;
    }

    public Tuple getTuple() {
        return tuple;
    }

    public BundleHeader(
            long id,
            int revision,
            Date created,
            Date updated,
            String clob,
            Tuple tuple)
    {
        this.id = id;
        this.revision = revision;
        this.created = created;
        this.updated = updated;
        this.clob = clob;
        this.tuple = tuple;
    }
}
