/*
 * Hands out long identifiers in blocks, making one database sequence call per block. Each sequence
 * value v reserves the range v*allocationSize to v*allocationSize+allocationSize-1. Ids are then
 * given out one at a time from memory under a lock until the range runs out.
 */
package io.oblevik.persistence.hilo;

import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiLoSequenceGenerator implements IdentifierGenerator {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    private final String sequenceName;
    private final int allocationSize;
    private final IdentifierDao dao;

    private long min;
    private long max;
    private long last;

    public HiLoSequenceGenerator(String sequenceName, int allocationSize, IdentifierDao dao) {
        this.sequenceName = sequenceName;
        this.allocationSize = allocationSize;
        this.dao = dao;
    }

    @Override
    public long getNextId() {
        return next();
    }

    /**
     * Synchronized, so concurrent callers never get the same id from one block. All three fields
     * start at 0, so the first call sees 0 >= 0 and allocates.
     */
    private synchronized long next() {
        if (last >= max) {
            alloc();
        }
        return ++last;
    }

    private void alloc() {
        // Worked example: the sequence returns 5 and allocationSize is 10. That gives min=50,
        // max=59 and last=49. The next calls return 50 through 59, and the call after that
        // allocates again.
        min = dao.getUniqueId(sequenceName) * allocationSize;
        max = min + allocationSize - 1L;
        last = min - 1L;
        if (log.isTraceEnabled()) {
            log.trace(String.format("allocated id buffer based on %s: [%d - %d]", sequenceName, min, max));
        }
    }

    @Override
    public String toString() {
        StringJoiner sj = new StringJoiner(", ", "HiLo[","]");
        sj.add(sequenceName)
          .add("alloc=" + allocationSize)
          .add("min=" + min)
          .add("max=" + max)
          .add("next=" + (last + 1L));
        return sj.toString();
    }

}
