package pl.dormezo.hyperon.persistence.dao;

import java.util.Date;

/**
 * Immutable snapshot of one bundle row: id, revision, timestamps, serialized clob and the root
 * tuple. The Date fields are stored and returned as given, so callers can still mutate them.
 */
public class BundleHeader {

    private final long id;
    private final int revision;
    private final Date created;
    private final Date updated;
    private final String clob;
    private final Tuple tuple;

    /**
     * Throws NullPointerException when the header was built with a null clob; the constructor
     * accepts null without checking.
     */
    public int getClobHash() {
        return clob.hashCode();
    }

    @Override
    public String toString() {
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

    public BundleHeader(long id, int revision, Date created, Date updated, String clob, Tuple tuple) {
        this.id = id;
        this.revision = revision;
        this.created = created;
        this.updated = updated;
        this.clob = clob;
        this.tuple = tuple;
    }
}
