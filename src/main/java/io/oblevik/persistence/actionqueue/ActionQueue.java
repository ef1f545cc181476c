/*
 * Gathers everything one bundle save has to write: tuples to insert, update and delete, plus
 * reference properties, each kept in its own list in the order it was added. It also holds the
 * bundle's marshalled text with that text's hash, a create-or-update flag, and the revision pair
 * the save moves from and to. The queue is filled through the toX methods and setters and then
 * read back through the getters. The has methods report whether a list is non-empty, and toString
 * gives the counts and prints only the non-empty lists.
 */
package io.oblevik.persistence.actionqueue;

import io.oblevik.persistence.dao.Tuple;
import io.oblevik.persistence.model.value.Bundle;
import io.oblevik.persistence.model.value.RefProperty;
import io.oblevik.runtime.engine.util.Printer;

import java.util.LinkedList;
import java.util.List;

public class ActionQueue {

    private final Bundle bundle;

    private boolean create;

    private String marshalledBundle;
    /**
     * Derived from marshalledBundle with String.hashCode. It is set only together with the text in
     * setMarshalledBundle and stays 0 until that call.
     */
    private int lobHash;

    private int prevRevision;
    private int nextRevision;

    private List<Tuple> toInsert = new LinkedList<>();
    private List<Tuple> toUpdate = new LinkedList<>();
    private List<Tuple> toDelete = new LinkedList<>();
    private List<RefProperty> refs = new LinkedList<>();

    public ActionQueue(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Appends with no duplicate check, so the same tuple added twice is queued twice and counted
     * twice.
     */
    public void toInsert(Tuple t) {
        toInsert.add(t);
    }

    public void toUpdate(Tuple t) {
        toUpdate.add(t);
    }

    public void toDelete(Tuple t) {
        toDelete.add(t);
    }

    public void toRef(RefProperty p) {
        refs.add(p);
    }

    /**
     * Text and hash are set together. A null argument throws NullPointerException from hashCode
     * after the text field has already been assigned.
     */
    public void setMarshalledBundle(String marshalledBundle) {
        this.marshalledBundle = marshalledBundle;
        this.lobHash = marshalledBundle.hashCode();
    }

    public boolean hasToInsert() {
        return countToInsert() > 0;
    }

    public boolean hasToUpdate() {
        return countToUpdate() > 0;
    }

    public boolean hasToDelete() {
        return countToDelete() > 0;
    }

    public boolean hasRefs() {
        return countRefs() > 0;
    }

    private int countToInsert() {
        return toInsert.size();
    }

    private int countToUpdate() {
        return toUpdate.size();
    }

    private int countToDelete() {
        return toDelete.size();
    }

    private int countRefs() {
        return refs.size();
    }

    /**
     * Sum of the four list sizes, used only by toString. For example, 2 inserts, 1 update, 0
     * deletes and 3 refs give 6.
     */
    private int total() {
        return countToInsert() + countToUpdate() + countToDelete() + countRefs();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(1024);
        sb.append("ActionQueue[");
        sb.append("bundle=").append(bundle);
        sb.append(", #total=").append(total());
        sb.append(", #toInsert=").append(countToInsert());
        sb.append(", #toUpdate=").append(countToUpdate());
        sb.append(", #toDelete=").append(countToDelete());
        sb.append(", #refs=").append(countRefs());
        // The phase comes from the create flag alone, so a queue whose flag was never set prints
        // as update.
        sb.append(", phase=").append(isCreate() ? "create" : "update");
        sb.append(", revision: ").append(prevRevision).append(" -> ").append(nextRevision);
        if (hasToInsert()) {
            sb.append(Printer.print(toInsert, "tuples to insert"));
        }
        if (hasToUpdate()) {
            sb.append(Printer.print(toUpdate, "tuples to update"));
        }
        if (hasToDelete()) {
            sb.append(Printer.print(toDelete, "tuples to delete"));
        }
        if (hasRefs()) {
            sb.append(Printer.print(refs, "references"));
        }
        sb.append(']');
        return sb.toString();
    }

    /* getters and setters */

    public Bundle getBundle() {
        return bundle;
    }

    public boolean isCreate() {
        return create;
    }

    public String getMarshalledBundle() {
        return marshalledBundle;
    }

    public int getLobHash() {
        return lobHash;
    }

    public int getPrevRevision() {
        return prevRevision;
    }

    public int getNextRevision() {
        return nextRevision;
    }

    /**
     * Returns the live list rather than a copy, so a caller's changes alter the queue's contents
     * and every count derived from it.
     */
    public List<Tuple> getToInsert() {
        return toInsert;
    }

    public List<Tuple> getToUpdate() {
        return toUpdate;
    }

    public List<Tuple> getToDelete() {
        return toDelete;
    }

    public List<RefProperty> getRefs() {
        return refs;
    }

    public void setCreate(boolean create) {
        this.create = create;
    }

    public void setPrevRevision(int prevRevision) {
        this.prevRevision = prevRevision;
    }

    public void setNextRevision(int nextRevision) {
        this.nextRevision = nextRevision;
    }
}
