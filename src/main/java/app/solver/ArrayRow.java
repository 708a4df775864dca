/*
 * Holds one row of a linear system as a sparse set of (variable id, coefficient) entries, forming
 * a singly linked list threaded through three parallel arrays, with head as the first slot and
 * nextIndices as the links. A new entry is linked after the last node whose id is smaller, so
 * traversal yields ascending ids. Removing an entry unlinks its slot, and removeVariable marks the
 * slot's id -1 so later inserts can reuse it; the arrays double when no slot is free. Every insert
 * raises the variable's usage count and calls addToRow on the owning LinearRow, and every removal
 * lowers the count.
 */
package app.solver;

import java.util.Arrays;

public class ArrayRow implements LinearRow.VariableSet {

    /**
     * Static and shared by all rows: addVariable treats any value strictly between -EPSILON and
     * EPSILON as zero, both for the input and for the summed coefficient.
     */
    public static float EPSILON = 0.001f;

    /**
     * owner is passed to addToRow and removeFromRow; variablePool maps stored ids back to
     * SolverVariable objects through indexedVariables.
     */
    public final LinearRow owner;
    public final VariablePool variablePool;

    /**
     * size counts linked entries; capacity tracks the array length and doubles on growth.
     */
    public int size = 0;
    public int capacity = 8;

    /**
     * Cleared only in removeVariable, when the pivot itself is removed.
     */
    public SolverVariable pivotVariable = null;

    public int[] variableIds = new int[capacity];
    public int[] nextIndices = new int[capacity];
    public float[] values = new float[capacity];
    /**
     * head -1 means an empty list. tail is the highest slot handed out in order; isFull is set
     * once that reaches the array end, after which free slots come from tail or a scan for id -1.
     */
    public int head = -1;
    public int tail = -1;
    public boolean isFull = false;

    public ArrayRow(LinearRow owner, VariablePool variablePool) {
        this.owner = owner;
        this.variablePool = variablePool;
    }

    @Override
    public final void clear() {
        int current = head;
        // Each variable is told it no longer belongs to owner; afterwards only the pointers are
        // reset and array contents stay, so the next insert restarts at slot 0.
        for (int i = 0; current != -1 && i < size; i++) {
            int idx = variableIds[current];
            SolverVariable variable = variablePool.indexedVariables[idx];
            if (variable != null) {
                variable.removeFromRow(owner);
            }
            current = nextIndices[current];
        }
        head = -1;
        tail = -1;
        isFull = false;
        size = 0;
    }

    @Override
    public void negate() {
        int current = head;
        for (int i = 0; current != -1 && i < size; i++) {
            values[current] *= -1;
            current = nextIndices[current];
        }
    }

    /**
     * index is a position in traversal order, which is ascending id, not an array slot; the walk
     * takes linear time and an index past the end gives 0.
     */
    @Override
    public float getValueAt(int index) {
        int current = head;
        for (int i = 0; current != -1 && i < size; i++) {
            if (i == index) {
                return values[current];
            }
            current = nextIndices[current];
        }
        return 0;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public SolverVariable getVariable(int index) {
        int current = head;
        for (int i = 0; current != -1 && i < size; i++) {
            if (i == index) {
                return variablePool.indexedVariables[variableIds[current]];
            }
            current = nextIndices[current];
        }
        // null for an index at or past size.
        return null;
    }

    /**
     * Replaces the row's variable by the row's definition and returns the removed value.
     */
    @Override
    public float substituteRow(LinearRow variable, boolean removeFromDefinition) {
        float value = getVariableValue(variable.variable);
        removeVariable(variable.variable, removeFromDefinition);
        LinearRow.VariableSet set = variable.variables;
        int variableSize = set.getSize();
        for (int i = 0; i < variableSize; i++) {
            SolverVariable nextVariable = set.getVariable(i);
            float amount = set.getVariableValue(nextVariable);
            // Each definition term is scaled by the removed coefficient: with 2 for x here and x's
            // row defining x = 3·a − b, this adds 6 for a and −2 for b. A sum that falls within
            // EPSILON of zero drops that entry.
            addVariable(nextVariable, value * amount, removeFromDefinition);
        }
        return value;
    }

    @Override
    public final float removeVariable(SolverVariable variable, boolean removeFromDefinition) {
        if (pivotVariable == variable) {
            pivotVariable = null;
        }

        if (head == -1) {
            return 0;
        }

        int current = head;
        int previous = -1;
        for (int i = 0; current != -1 && i < size; i++) {
            if (variableIds[current] == variable.id) {
                // got it!
                if (current == head) {
                    head = nextIndices[current];
                } else {
                    nextIndices[previous] = nextIndices[current];
                }
                if (removeFromDefinition) {
                    variable.removeFromRow(owner);
                }

                // The usage count drops even when removeFromDefinition is false and the row link
                // is kept.
                variable.usageInRowCount--;
                size--;

                // An id of -1 marks the slot reusable; when the arrays are full, pointing tail at
                // it lets the next insert take it directly.
                variableIds[current] = -1;
                if (isFull) {
                    tail = current;
                }
                return values[current];
            }

            previous = current;
            current = nextIndices[current];
        }

        return 0;
    }

    /**
     * Sets rather than adds a coefficient; zero removes the entry, and unlike addVariable there is
     * no EPSILON threshold.
     */
    @Override
    public final void putVariable(SolverVariable variable, float value) {
        if (value == 0) {
            removeVariable(variable, true);
            return;
        }

        // An empty list always starts again at slot 0.
        if (head == -1) {
            // first entry
            head = 0;
            values[head] = value;
            variableIds[head] = variable.id;
            nextIndices[head] = -1;

            variable.usageInRowCount++;
            variable.addToRow(owner);

            size++;

            if (!isFull) {
                tail++;
            }
            if (tail >= variableIds.length) {
                isFull = true;
                tail = variableIds.length - 1;
            }

            return;
        }

        int current = head;
        int previous = -1;
        for (int i = 0; current != -1 && i < size; i++) {
            int id = variableIds[current];
            if (id == variable.id) {
                // got it!
                values[current] = value;
                return;
            }
            // previous ends as the last node with a smaller id, so the new entry keeps ascending
            // order: with ids 2→5→9, inserting 7 links it between 5 and 9; -1 makes it the new
            // head.
            if (id < variable.id) {
                previous = current;
            }
            current = nextIndices[current];
        }

        int idx = tail + 1;
        if (isFull) {
            // While not full the next slot is tail+1. When full, tail is reused if it was freed;
            // otherwise the scan below finds any id -1 as long as size shows a slot is free.
            idx = variableIds[tail] == -1 ? tail : variableIds.length;
        } else {
            idx = tail + 1;
        }
        if (idx >= variableIds.length && size < variableIds.length) {
            for (int i = 0; i < variableIds.length; i++) {
                if (variableIds[i] == -1) {
                    idx = i;
                    break;
                }
            }
        }

        // No free slot: the arrays double. With 8 slots all used, idx becomes 8, capacity 16 and
        // tail 7, so the tail++ below moves tail to 8, the slot just filled.
        if (idx >= variableIds.length) {
            idx = variableIds.length;
            capacity *= 2;
            isFull = false;
            tail = idx - 1;
            values = Arrays.copyOf(values, capacity);
            variableIds = Arrays.copyOf(variableIds, capacity);
            nextIndices = Arrays.copyOf(nextIndices, capacity);
        }

        variableIds[idx] = variable.id;
        values[idx] = value;
        // Now take care of linked list pointer
        if (previous != -1) {
            nextIndices[idx] = nextIndices[previous];
            nextIndices[previous] = idx;
        } else {
            nextIndices[idx] = head;
            head = idx;
        }

        variable.usageInRowCount++;
        variable.addToRow(owner);

        size++;
        if (!isFull) {
            tail++;
        }
        // Also marks the arrays full once every slot holds an entry.
        if (size >= variableIds.length) {
            isFull = true;
        }
        if (tail >= variableIds.length) {
            isFull = true;
            tail = variableIds.length - 1;
        }
    }

    /**
     * An absent variable reads as 0, the same as a zero coefficient.
     */
    @Override
    public final float getVariableValue(SolverVariable variable) {
        int current = head;
        for (int i = 0; current != -1 && i < size; i++) {
            if (variableIds[current] == variable.id) {
                return values[current];
            }
            current = nextIndices[current];
        }
        return 0;
    }

    @Override
    public boolean hasVariable(SolverVariable variable) {
        int current = head;
        if (current == -1) {
            return false;
        }

        for (int i = 0; current != -1 && i < size; i++) {
            if (variableIds[current] == variable.id) {
                return true;
            }
            current = nextIndices[current];
        }
        return false;
    }

    /**
     * Divides in place with no EPSILON check, so coefficients that become tiny stay in the list.
     */
    @Override
    public void divideByAmount(float amount) {
        int current = head;
        for (int i = 0; current != -1 && i < size; i++) {
            values[current] /= amount;
            current = nextIndices[current];
        }
    }

    @Override
    public void addVariable(SolverVariable variable, float value, boolean removeFromDef) {
        // Tiny additions are ignored: adding 0.0005 leaves the row unchanged.
        if (value > -EPSILON && value < EPSILON) {
            return;
        }

        if (head == -1) {
            // first entry
            head = 0;
            values[head] = value;
            variableIds[head] = variable.id;
            nextIndices[head] = -1;

            variable.usageInRowCount++;
            variable.addToRow(owner);

            size++;

            if (!isFull) {
                tail++;
            }
            if (tail >= variableIds.length) {
                isFull = true;
                tail = variableIds.length - 1;
            }

            return;
        }

        int current = head;
        int previous = -1;
        for (int i = 0; current != -1 && i < size; i++) {
            int id = variableIds[current];
            if (id == variable.id) {
                // got it!
                float amount = values[current] + value;
                // Near-cancellation counts as zero: 0.5 + (-0.4995) gives 0.0005, below 0.001, so
                // the entry is snapped to 0 and unlinked.
                if (amount > -EPSILON && amount < EPSILON) {
                    amount = 0;
                }
                values[current] = amount;
                if (amount == 0) {
                    // there is no more value on it, so we need to remove it
                    if (current == head) {
                        head = nextIndices[current];
                    } else {
                        nextIndices[previous] = nextIndices[current];
                    }

                    if (removeFromDef) {
                        variable.removeFromRow(owner);
                    }

                    if (isFull) {
                        tail = current;
                    }
                    variable.usageInRowCount--;
                    size--;
                }
                return;
            }
            if (id < variable.id) {
                previous = current;
            }
            current = nextIndices[current];
        }

        // we did not find it
        int idx = tail + 1;
        // Same slot choice and growth as in putVariable.
        if (isFull) {
            idx = variableIds[tail] == -1 ? tail : variableIds.length;
        } else {
            idx = tail + 1;
        }
        if (idx >= variableIds.length && size < variableIds.length) {
            for (int i = 0; i < variableIds.length; i++) {
                if (variableIds[i] == -1) {
                    idx = i;
                    break;
                }
            }
        }

        if (idx >= variableIds.length) {
            idx = variableIds.length;
            capacity *= 2;
            isFull = false;
            tail = idx - 1;
            values = Arrays.copyOf(values, capacity);
            variableIds = Arrays.copyOf(variableIds, capacity);
            nextIndices = Arrays.copyOf(nextIndices, capacity);
        }

        variableIds[idx] = variable.id;
        values[idx] = value;
        // Now take care of linked list pointer
        if (previous != -1) {
            nextIndices[idx] = nextIndices[previous];
            nextIndices[previous] = idx;
        } else {
            nextIndices[idx] = head;
            head = idx;
        }

        variable.usageInRowCount++;
        variable.addToRow(owner);

        size++;
        if (!isFull) {
            tail++;
        }
        if (tail >= variableIds.length) {
            isFull = true;
            tail = variableIds.length - 1;
        }
    }

    /**
     * Lists entries in traversal order as " -> value : variable".
     */
    @Override
    public String toString() {
        String str = "";
        int current = head;
        for (int i = 0; current != -1 && i < size; i++) {
            str += " -> ";
            str += values[current] + " : ";
            str += variablePool.indexedVariables[variableIds[current]];
            current = nextIndices[current];
        }
        return str;
    }
};
