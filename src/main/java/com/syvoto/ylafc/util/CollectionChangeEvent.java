package com.syvoto.ylafc.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

/**
 * Describes one change to a list. Fields a constructor does not set keep their defaults: action
 * ADD, lists null, indexes -1. A null action throws NullPointerException at the first equals call
 * in every constructor.
 */
@SuppressWarnings ({
        "rawtypes",
        "serial"
        })
class CollectionChangeEvent extends EventObject
{
    private ChangeType action = ChangeType.ADD;

    public final ChangeType getAction ()
    {
        return action;
    }

    private List addedItems;

    // Null for REMOVE and RESET events. A non-null list is an unmodifiable view.
    public final List getAddedItems ()
    {
        return addedItems;
    }

    private List removedItems;

    // Null for ADD and RESET events. A non-null list is an unmodifiable view.
    public final List getRemovedItems ()
    {
        return removedItems;
    }

    private int newIndex = -1;

    // -1 when no index was given. A REMOVE event leaves it at -1 and stores its index in oldIndex
    // instead.
    public final int getNewIndex ()
    {
        return newIndex;
    }

    private int oldIndex = -1;

    // Set by REMOVE, MOVE and indexed REPLACE events; -1 when no index was given.
    public final int getOldIndex ()
    {
        return oldIndex;
    }

    // <summary>
    // Constructs a new CollectionChangeEvent for the reset action.
    // </summary>
    // <param name="action">The ChangeType that is causing the reset.</param>
    // <exception cref="IllegalArgumentException"><paramref name="action"/> is not <see cref="ChangeType.RESET"/></exception>
    public CollectionChangeEvent (Object source, ChangeType action)
    {
        super(source);
        // Only RESET is accepted here; any other action throws IllegalArgumentException.
        if (action.equals(ChangeType.RESET))
        {
            // The ADD setter is reused, so addedItems stays null and newIndex stays -1.
            setAdded(action, null, -1);
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    // <summary>
    // Constructs a new CollectionChangeEvent for a single item action
    // </summary>
    // <param name="action">The ChangeType that is causing the change.</param>
    // <param name="item">The item added/removed.</param>
    public CollectionChangeEvent (Object source, ChangeType action, Object item)
    {
        super(source);
        // RESET passes only with a null item. ADD and REMOVE wrap the item in a one-element list,
        // so a null item gives a list holding null.
        if (action.equals(ChangeType.ADD) || action.equals(ChangeType.REMOVE) || action.equals(ChangeType.RESET))
        {
            if (action.equals(ChangeType.RESET))
            {
                if (item != null)
                {
                    throw new IllegalArgumentException();
                }
                setAdded(action, null, -1);
            }
            else
            {
                // No index is given, so newIndex or oldIndex stays -1.
                dispatch(action, Arrays.asList(item), -1);
            }
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    // <summary>
    // Constructs a new CollectionChangeEvent for a single item action
    // </summary>
    // <param name="action">The ChangeType that is causing the change.</param>
    // <param name="item">The item added/removed.</param>
    // <param name="index">The index of the item.</param>
    // <exception cref="IllegalArgumentException"><paramref name="action"/> is not <see cref="ChangeType.ADD"/>, <see cref="ChangeType.REMOVE"/> or <see cref="ChangeType.RESET"/></exception>
    public CollectionChangeEvent (Object source, ChangeType action, Object item, int index)
    {
        super(source);
        if (action.equals(ChangeType.ADD) || action.equals(ChangeType.REMOVE) || action.equals(ChangeType.RESET))
        {
            if (action.equals(ChangeType.RESET))
            {
                if (item != null)
                {
                    throw new IllegalArgumentException();
                }
                // RESET allows neither an item nor an index other than -1.
                if (index != -1)
                {
                    throw new IllegalArgumentException();
                }
                setAdded(action, null, -1);
            }
            else
            {
                // For REMOVE the index is stored as oldIndex; for ADD it is stored as newIndex.
                dispatch(action, Arrays.asList(item), index);
            }
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    // <summary>
    // Constructs a new CollectionChangeEvent for a multiple item action
    // </summary>
    // <param name="action">The ChangeType that is causing the change.</param>
    // <param name="changedItems">The items added/removed.</param>
    // <exception cref="IllegalArgumentException"><paramref name="action"/> is not <see cref="ChangeType.ADD"/>, <see cref="ChangeType.REMOVE"/> or <see cref="ChangeType.RESET"/></exception>
    // <exception cref="IllegalArgumentException"><paramref name="changedItems"/> is null.</exception>
    @SuppressWarnings ("unchecked")
    public CollectionChangeEvent (Object source, ChangeType action, List changedItems)
    {
        super(source);
        if (action.equals(ChangeType.ADD) || action.equals(ChangeType.REMOVE) || action.equals(ChangeType.RESET))
        {
            // RESET requires a null list here, while ADD and REMOVE require a non-null one.
            if (action.equals(ChangeType.RESET))
            {
                if (changedItems != null)
                {
                    throw new IllegalArgumentException();
                }
                setAdded(action, null, -1);
            }
            else
            {
                if (changedItems == null)
                {
                    throw new IllegalArgumentException("changedItems may not be null!");
                }
                else
                {
                    dispatch(action, changedItems, -1);
                }
            }
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    // <summary>
    // Constructs a new CollectionChangeEvent for a multiple item action
    // </summary>
    // <param name="action">The ChangeType that is causing the change.</param>
    // <param name="changedItems">The items added/removed.</param>
    // <param name="index">The starting index of the items.</param>
    // <exception cref="IllegalArgumentException"><paramref name="action"/> is not <see cref="ChangeType.ADD"/>, <see cref="ChangeType.REMOVE"/> or <see cref="ChangeType.RESET"/></exception>
    @SuppressWarnings ("unchecked")
    public CollectionChangeEvent (Object source, ChangeType action, List changedItems, int index)
    {
        super(source);
        if (action.equals(ChangeType.ADD) || action.equals(ChangeType.REMOVE) || action.equals(ChangeType.RESET))
        {
            // Unlike the list constructor without an index, RESET here discards whatever list and
            // index are given.
            if (action.equals(ChangeType.RESET))
            {
                setAdded(action, null, -1);
            }
            else
            {
                // The list is passed on without a null check; a null list is stored as null.
                dispatch(action, changedItems, index);
            }
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    // <summary>
    // Constructs a new CollectionChangeEvent for an item replacement
    // </summary>
    // <param name="action">The ChangeType that is causing the change.</param>
    // <param name="addedItem">The new item.</param>
    // <param name="removedItem">The old item.</param>
    // <exception cref="IllegalArgumentException"><paramref name="action"/> is not <see cref="ChangeType.REPLACE"/></exception>
    public CollectionChangeEvent (Object source, ChangeType action, Object addedItem, Object removedItem)
    {
        super(source);
        if (action.equals(ChangeType.REPLACE))
        {
            // Without an index, both newIndex and oldIndex stay -1.
            setChanges(action, Arrays.asList(addedItem), Arrays.asList(removedItem), -1, -1);
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    // <summary>
    // Constructs a new CollectionChangeEvent for an item replacement
    // </summary>
    // <param name="action">The ChangeType that is causing the change.</param>
    // <param name="addedItem">The new item.</param>
    // <param name="removedItem">The old item.</param>
    // <param name="index">The starting index of the items.</param>
    // <exception cref="IllegalArgumentException"><paramref name="action"/> is not <see cref="ChangeType.REPLACE"/></exception>
    public CollectionChangeEvent (Object source, ChangeType action, Object addedItem, Object removedItem, int index)
    {
        super(source);
        if (action.equals(ChangeType.REPLACE))
        {
            // The same index is recorded as both newIndex and oldIndex.
            setChanges(action, Arrays.asList(addedItem), Arrays.asList(removedItem), index, index);
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    // <summary>
    // Constructs a new CollectionChangeEvent for a multiple item replacement
    // </summary>
    // <param name="action">The ChangeType that is causing the change.</param>
    // <param name="addedItems">The new items.</param>
    // <param name="removedItems">The old items.</param>
    // <exception cref="IllegalArgumentException"><paramref name="action"/> is not <see cref="ChangeType.REPLACE"/></exception>
    // <exception cref="IllegalArgumentException"><paramref name="addedItems"/> or <paramref name="removedItems"/> is null.</exception>
    @SuppressWarnings ("unchecked")
    public CollectionChangeEvent (Object source, ChangeType action, List addedItems, List removedItems)
    {
        super(source);
        if (action.equals(ChangeType.REPLACE))
        {
            if (addedItems == null)
            {
                throw new IllegalArgumentException("newItems may not be null!");
            }
            if (removedItems == null)
            {
                throw new IllegalArgumentException("oldItems may not be null!");
            }
            setChanges(action, addedItems, removedItems, -1, -1);
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    // <summary>
    // Constructs a new CollectionChangeEvent for a multiple item replacement
    // </summary>
    // <param name="action">The ChangeType that is causing the change.</param>
    // <param name="addedItems">The new items.</param>
    // <param name="removedItems">The old items.</param>
    // <param name="index">The starting index of the items.</param>
    // <exception cref="IllegalArgumentException"><paramref name="action"/> is not <see cref="ChangeType.REPLACE"/></exception>
    // <exception cref="IllegalArgumentException"><paramref name="addedItems"/> or <paramref name="removedItems"/> is null.</exception>
    @SuppressWarnings ("unchecked")
    public CollectionChangeEvent (Object source, ChangeType action, List addedItems, List removedItems, int index)
    {
        super(source);
        if (action.equals(ChangeType.REPLACE))
        {
            if (addedItems == null)
            {
                throw new IllegalArgumentException("newItems may not be null!");
            }
            if (removedItems == null)
            {
                throw new IllegalArgumentException("oldItems may not be null!");
            }
            setChanges(action, addedItems, removedItems, index, index);
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    // <summary>
    // Constructs a new CollectionChangeEvent for an item move
    // </summary>
    // <param name="action">The ChangeType that is causing the change.</param>
    // <param name="item">The item.</param>
    // <param name="newIndex">The new item index.</param>
    // <param name="oldIndex">The old item index.</param>
    // <exception cref="IllegalArgumentException"><paramref name="action"/> is not <see cref="ChangeType.MOVE"/></exception>
    public CollectionChangeEvent (Object source, ChangeType action, Object item, int newIndex, int oldIndex)
    {
        super(source);
        if (action.equals(ChangeType.MOVE))
        {
            // Only the new index is checked. oldIndex is stored as given, -1 included.
            if (newIndex < 0)
            {
                throw new IllegalArgumentException();
            }
            List items = Arrays.asList(item);
            // The same one-element list serves as both added and removed items, since a move keeps
            // the item.
            setChanges(action, items, items, newIndex, oldIndex);
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    // <summary>
    // Constructs a new CollectionChangeEvent for an item move
    // </summary>
    // <param name="action">The ChangeType that is causing the change.</param>
    // <param name="items">The items.</param>
    // <param name="newIndex">The starting new item index.</param>
    // <param name="oldIndex">The starting old item index.</param>
    // <exception cref="IllegalArgumentException"><paramref name="action"/> is not <see cref="ChangeType.MOVE"/></exception>
    @SuppressWarnings ("unchecked")
    public CollectionChangeEvent (Object source, ChangeType action, List items, int newIndex, int oldIndex)
    {
        super(source);
        if (action.equals(ChangeType.MOVE))
        {
            if (newIndex < 0)
            {
                throw new IllegalArgumentException();
            }
            // items is not checked for null; a null list is stored as null in both fields.
            setChanges(action, items, items, newIndex, oldIndex);
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    // Only ADD and REMOVE are handled. Every caller reaches this only with one of those two
    // actions.
    private final void dispatch (ChangeType action, List changedItems, int newIndex)
    {
        if (action.equals(ChangeType.ADD))
        {
            setAdded(action, changedItems, newIndex);
        }
        else if (action.equals(ChangeType.REMOVE))
        {
            setRemoved(action, changedItems, newIndex);
        }
    }

    @SuppressWarnings ("unchecked")
    private final void setAdded (ChangeType action, List addedItems, int newIndex)
    {
        this.action = action;
        // The view blocks writes through the getter, yet later changes to the caller's list still
        // show through.
        this.addedItems = addedItems == null ? null : Collections.unmodifiableList(addedItems);
        this.newIndex = newIndex;
    }

    @SuppressWarnings ("unchecked")
    private final void setRemoved (ChangeType action, List removedItems, int oldIndex)
    {
        this.action = action;
        this.removedItems = removedItems == null ? null : Collections.unmodifiableList(removedItems);
        this.oldIndex = oldIndex;
    }

    private final void setChanges (ChangeType action,
                                  List addedItems,
                                  List removedItems,
                                  int newIndex,
                                  int oldIndex)
    {
        // Both halves are stored, and neither call clears the fields the other one sets.
        setAdded(action, addedItems, newIndex);
        setRemoved(action, removedItems, oldIndex);
    }
}
