/*
 * Orders tuples into levels by following the link from each tuple's ownerId to another tuple's id.
 * Delete order places children before their owners, and insert order places owners before their
 * children. Tuples are first bucketed by owner id, and a single bucket is returned as one group.
 * Otherwise the delete path climbs from the leaves and the insert path descends from the roots,
 * each placing one level per recursive call. Both paths mutate the shared tupleSet, removing
 * tuples as they are placed, and the shared topoGroups, appending each level in order, so each
 * instance serves one sort call.
 */
package io.oblevik.persistence.dao.topo;

import io.oblevik.persistence.dao.Tuple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Topological sorter for provided Tuple collection.
 */
public class TopoSorter {

    private static final Logger log = LoggerFactory.getLogger(TopoSorter.class);

    /**
     * Holds the tuples not yet placed in a group. Duplicates by equals collapse on construction,
     * and each grouping step removes the tuples it places.
     */
    private final Set<Tuple> tupleSet;
    /**
     * The result list, appended level by level and returned by both sort paths. It is never
     * cleared.
     */
    private final List<TopoGroup> topoGroups;

    public TopoSorter(List<Tuple> tuples){
        this.tupleSet = new HashSet<>(tuples);
        this.topoGroups = new ArrayList<>(2);
    }

    /**
     * Main delete method which hand over job to sub method. Created topoGroup collection is from bottom level to root level tuple.
     * If all tuples share the same ownerId, returns a single topoGroup.
     * @return topoGroup collection for delete sequence
     */
    public List<TopoGroup> sortForDelete() {
        log.debug("Enter sort for delete");
        return sort(this::getTopoGroupsForDelete);
    }

    /**
     * Main insert method which hand over job to sub method. Created topoGroup collection is from root tuple to most inner.
     *
     * @return topoGroup collection for insert sequence
     */
    public List<TopoGroup> sortForInsert() {
        log.debug("Enter sort for insert");
        return sort(this::getTopoGroupsForInsert);
    }

    /**
     * Empty input gives an empty map, which skips the single-group shortcut; either path then
     * returns a list holding one empty group.
     */
    private List<TopoGroup> sort(Function<Map<Long, TopoGroup>, List<TopoGroup>> sortFunction) {
        Map<Long, TopoGroup> topoGroupByOwnerIdMap = createTopoGroupByOwnerIdMap();
        // One bucket means every tuple shares the same owner, so they form one level; the order
        // inside that level is HashSet iteration order.
        if (topoGroupByOwnerIdMap.size() == 1) {
            log.debug("Returning single result");
            return createTopoGroupSingletonList();
        }
        log.debug("Start sort tuples topologically");
        return sortFunction.apply(topoGroupByOwnerIdMap);
    }

    private Map<Long, TopoGroup> createTopoGroupByOwnerIdMap() {
        log.debug("Start creating temporary working Map");
        Map<Long, TopoGroup> topoGroupByOwnerIdMap = new HashMap<>();
        for (Tuple tuple : tupleSet) {
            if (log.isTraceEnabled()) {
                log.trace("Adding Tuple: {} to temporary Map", tuple);
            }
            // Every bucket created here holds at least one tuple, which getTupleOwnerId relies on.
            TopoGroup topoGroup = topoGroupByOwnerIdMap.computeIfAbsent(tuple.getOwnerId(), (ownerIdKey) -> new TopoGroup());
            topoGroup.add(tuple);
        }
        return topoGroupByOwnerIdMap;
    }

    private List<TopoGroup> createTopoGroupSingletonList() {
        TopoGroup topoGroup = new TopoGroup();
        topoGroup.addAll(tupleSet);
        if (log.isDebugEnabled()) {
            log.debug("Single sort result: {}", topoGroup);
        }
        return Collections.singletonList(topoGroup);
    }

    /**********************/
    /* DELETE SECTION   */
    /*********************/

    private List<TopoGroup> getTopoGroupsForDelete(Map<Long, TopoGroup> topoGroupByOwnerIdMap) {
        // The leaf level is computed and stored first, and this step also removes the leaves from
        // tupleSet, so the id map built next holds only non-leaf tuples. Collectors.toMap throws
        // IllegalStateException if two tuples share an id.
        List<Long> leafTupleOwnerIds = getLeafTupleOwnerIds(topoGroupByOwnerIdMap);
        Map<Long, Tuple> tupleByIdMap = tupleSet.stream()
                .collect(Collectors.toMap(Tuple::getId, Function.identity()));
        log.debug("Start looking for topoGroups based on leaf Tuples ownerIds");
        return createTopoGroupsForDelete(leafTupleOwnerIds, tupleByIdMap);
    }

    /**
     * Each call places one level and recurses with that level's owner ids, stopping when a level
     * comes out empty. Example: R(id 1, owner 0), A(id 2, owner 1), B(id 3, owner 2), C(id 4,
     * owner 1). The leaves are B and C, and the next candidates are ids 2 and 1. R still owns A,
     * so only A is placed, then R, giving the result [B, C], [A], [R].
     */
    private List<TopoGroup> createTopoGroupsForDelete(List<Long> tupleOwnerIdList, Map<Long, Tuple> tupleByIdMap) {
        List<Tuple> tuplesForLevel = getTupleListForLevel(tupleOwnerIdList, tupleByIdMap);
        if (log.isDebugEnabled()) {
            log.debug("Found subsequent level of Tuples: {}", tuplesForLevel);
        }
        if (!tuplesForLevel.isEmpty()) {
            List<Long> tupleOwnerIds = getTupleOwnerIds(tuplesForLevel);
            processNewTopoGroup(tuplesForLevel);
            // Removing placed tuples from the map is what lets their owners pass the
            // still-has-children filter on a later level.
            removeProcessedTuples(tupleByIdMap, tuplesForLevel);
            // A tuple held back on one level is revisited only if a later level names its id as an
            // owner. Tuples that are never reached stay in tupleSet and appear in no group.
            return createTopoGroupsForDelete(tupleOwnerIds, tupleByIdMap);
        }
        log.debug("End sort for delete. Found {} topoGroups", topoGroups.size());
        return topoGroups;
    }

    private void removeProcessedTuples(Map<Long, Tuple> tupleByIdMap, List<Tuple> tuplesForLevel) {
        List<Long> tupleIdList = getIdsOfTuplesToFind(tuplesForLevel);
        tupleIdList.forEach(tupleByIdMap::remove);
        if (log.isTraceEnabled()) {
            log.trace("Removed processed Tuples with ids: {}", tupleIdList);
        }
    }

    /**
     * Candidates are the tuples whose ids match the given owner ids. A candidate that still owns a
     * tuple left in the map is held back, because its children are not yet placed.
     */
    private List<Tuple> getTupleListForLevel(List<Long> tupleOwnerIdList, Map<Long, Tuple> tupleByIdMap) {
        List<Tuple> tupleList = getTuplesWithIds(tupleOwnerIdList, tupleByIdMap);
        List<Long> ownersIds = getOwnerIds(tupleByIdMap);
        if (log.isTraceEnabled()) {
            log.trace("All Tuples with given ownerIds: {}", tupleList);
        }
        return tupleList.stream()
                .filter((tuple) -> !ownersIds.contains(tuple.getId()))
                .collect(Collectors.toList());
    }

    private List<Long> getOwnerIds(Map<Long, Tuple> tupleByIdMap) {
        return tupleByIdMap.values().stream()
                .map(Tuple::getOwnerId)
                .distinct()
                .collect(Collectors.toList());
    }

    private List<Long> getTupleOwnerIds(List<Tuple> tuplesForLevel) {
        return tuplesForLevel.stream()
                .map(Tuple::getOwnerId)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Only the side effects matter here: the level is appended to topoGroups and removed from
     * tupleSet.
     */
    private void processNewTopoGroup(List<Tuple> tuplesForLevel) {
        getNewTopoGroup(tuplesForLevel);
        log.debug("Process subsequent level of Tuples");
    }

    private TopoGroup getNewTopoGroup(List<Tuple> tuplesForLevel) {
        TopoGroup topoGroup = getTopoGroup(tuplesForLevel);
        topoGroups.add(topoGroup);
        log.debug("Added created topoGroup to result collection. Added topoGroup: {}", topoGroup);
        tupleSet.removeAll(topoGroup.get());
        log.debug("Removed used Tuples from entry Set. Removed Tuples: {}", topoGroup.get());
        return topoGroup;
    }

    private TopoGroup getTopoGroup(List<Tuple> tuplesForLevel) {
        TopoGroup topoGroup = new TopoGroup();
        topoGroup.addAll(tuplesForLevel);
        log.debug("Creating new topoGroup");
        return topoGroup;
    }

    /**
     * Ids with no tuple left in the map, such as an owner outside the input or one already placed,
     * are skipped.
     */
    private List<Tuple> getTuplesWithIds(List<Long> tupleOwnerIdList, Map<Long, Tuple> tupleByIdMap) {
        return tupleOwnerIdList.stream()
                .map(tupleByIdMap::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * A tuple whose id is no tuple's owner id has no children and goes into the first delete
     * level. The distinct owner ids of those leaves seed the climb.
     */
    private List<Long> getLeafTupleOwnerIds(Map<Long, TopoGroup> topoGroupByOwnerIdMap) {
        log.debug("Start looking for leaf Tuples");
        Set<Long> ownerIdKeys = topoGroupByOwnerIdMap.keySet();
        List<Tuple> leafTupleList = getListOfLeafTuple(topoGroupByOwnerIdMap, ownerIdKeys);
        TopoGroup leafTopoGroup = getNewTopoGroup(leafTupleList);
        if (log.isTraceEnabled()) {
            log.trace("Found leaf topoGroup with Tuples: {}", leafTopoGroup);
        }
        return getTupleOwnerIds(leafTupleList);
    }

    private List<Tuple> getListOfLeafTuple(Map<Long, TopoGroup> topoGroupByOwnerIdMap, Set<Long> ownerIdKeys) {
        log.debug("Searching for leaf Tuples inside temporary Map");

        return topoGroupByOwnerIdMap.values().stream()
                .map(topoGroup -> findLastTuples(ownerIdKeys, topoGroup))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * Filters by id against the full set of owner-id keys, so the tuples in a bucket that own
     * other tuples are excluded.
     */
    private List<Tuple> findLastTuples(Set<Long> ownerIdKeys, TopoGroup tupleListFromMap) {
        if (log.isTraceEnabled()) {
            log.trace("Based on ownerIds: {}", ownerIdKeys);
            log.trace("Try looking for leaf Tuples inside collection: {}", tupleListFromMap);
        }
        List<Tuple> lastTuples = tupleListFromMap.stream()
                .filter(tuple -> !ownerIdKeys.contains(tuple.getId()))
                .collect(Collectors.toList());
        if (log.isTraceEnabled()) {
            log.trace("Found leaf Tuples from collection: {}", tupleListFromMap);
        }
        return lastTuples;
    }

    /**
     * Returns ids in group order without removing duplicates; it is used for the root level only.
     */
    private List<Long> getCollectionOfTuplesIds(TopoGroup tupleListFromMap) {
        return tupleListFromMap.stream()
                .map(Tuple::getId)
                .collect(Collectors.toList());
    }

    /*********************/
    /* INSERT SECTION   */
    /*********************/

    private List<TopoGroup> getTopoGroupsForInsert(Map<Long, TopoGroup> topoGroupByOwnerIdMap) {
        // Insert order starts with the tuples whose owner is not among the input tuples, then
        // moves down one level per recursion by following the owner-id buckets.
        List<Long> rootIds = getIdOfRootTuples(topoGroupByOwnerIdMap);
        log.debug("Start looking for topoGroups based on root Tuples id: {}", rootIds);
        return createTopoGroupsForInsert(rootIds, topoGroupByOwnerIdMap);
    }

    private List<Long> getIdOfRootTuples(Map<Long, TopoGroup> topoGroupByOwnerIdMap) {
        log.debug("Start looking for root Tuples");
        TopoGroup rootTopoGroup = new TopoGroup();
        for (TopoGroup tupleListFromMap : topoGroupByOwnerIdMap.values()) {
            // A whole owner bucket is a root when no tuple in tupleSet carries its owner id.
            // tupleSet is trimmed only after the loop, so every bucket is judged against the full
            // set.
            if (isRootTuples(tupleListFromMap)) {
                Long tuplesOwnerId = getTupleOwnerId(tupleListFromMap.get());
                log.trace("Found root Tuples with ownerId: {}", tuplesOwnerId);
                rootTopoGroup.addAll(tupleListFromMap.get());
                log.trace("Added found root Tuples to root topoGroup. Found root Tuples: {}",
                        tupleListFromMap.get());
            }
        }
        // The root group is added even when it is empty, so it is always the first insert group.
        topoGroups.add(rootTopoGroup);
        log.debug("Added created root topoGroup to result collection. Added root TopoGroup: {}",
                rootTopoGroup);
        tupleSet.removeAll(rootTopoGroup.get());
        log.debug("Removed root Tuples from entry Set");

        return getCollectionOfTuplesIds(rootTopoGroup);
    }

    private boolean isRootTuples(TopoGroup tupleListFromMap) {
        return isOwnerIdNotUsed(tupleListFromMap);
    }

    private boolean isOwnerIdNotUsed(TopoGroup tupleListFromMap) {
        Long tupleOwnerId = getTupleOwnerId(tupleListFromMap.get());
        // TODO better option - use hash set of long as identifier heap holder
        return tupleSet.stream()
                .noneMatch(tuple -> tuple.getId() == tupleOwnerId);
    }

    /**
     * Reads only the first tuple; callers pass owner buckets, which are non-empty and share one
     * owner id.
     */
    private Long getTupleOwnerId(List<Tuple> tuples) {
        //it is assumed that Tuples should be grouped by same ownerIds
        return tuples.get(0).getOwnerId();
    }

    /**
     * Each level is the union of the owner buckets keyed by the previous level's ids, that is,
     * their direct children. With the tuples from the delete example, the buckets are {0: [R], 1:
     * [A, C], 2: [B]}. The root is [R] with id 1; bucket 1 then gives [A, C] with ids 2 and 4,
     * bucket 2 gives [B], and bucket 3 is absent. The result is [R], [A, C], [B].
     */
    private List<TopoGroup> createTopoGroupsForInsert(List<Long> tupleIdList, Map<Long, TopoGroup> topoGroupByOwnerIdMap) {
        List<Tuple> tuplesInCurrentLevel = getTuplesForLevel(tupleIdList, topoGroupByOwnerIdMap);

        if (!tuplesInCurrentLevel.isEmpty()) {
            log.debug("Found subsequent level of Tuples");
            List<Long> idsOfTuplesToFind = getIdsOfTuplesToFind(tuplesInCurrentLevel);
            processNewTopoGroup(tuplesInCurrentLevel);
            return createTopoGroupsForInsert(idsOfTuplesToFind, topoGroupByOwnerIdMap);
        }
        log.trace("End sort for insert. Found {} topoGroups", topoGroups.size());
        return topoGroups;
    }

    /**
     * Shared by both paths: the delete path uses these ids to drop placed tuples from the id map,
     * and the insert path uses them as the next level's bucket keys.
     */
    private List<Long> getIdsOfTuplesToFind(List<Tuple> tuplesForLevel) {
        return tuplesForLevel.stream()
                .map(Tuple::getId)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Ids with no bucket, meaning tuples without children, contribute nothing. The bucket map
     * itself is never trimmed.
     */
    private List<Tuple> getTuplesForLevel(List<Long> tupleIdList, Map<Long, TopoGroup> topoGroupByOwnerIdMap) {
        return tupleIdList.stream()
                .map(topoGroupByOwnerIdMap::get)
                .filter(Objects::nonNull)
                .flatMap(TopoGroup::stream)
                .collect(Collectors.toList());
    }
}
