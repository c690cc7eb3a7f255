package com.syvoto.ylafc.layout3;

import java.util.ArrayList;
import java.util.HashSet;

import com.syvoto.ylafc.graph.Node;

/**
 * Assigns the items of a layout plan to the cells and borders of a grid.
 */
class SweepLineBuilder extends AbstractGridLayout {

    private final LayoutPlan.CellSource grid;
    private final LayoutPlan layoutPlan;

    SweepLineBuilder(final LayoutPlan.CellSource grid, final LayoutPlan layoutPlan) {
        super(layoutPlan.solver.rowInfos, layoutPlan.solver.columnInfos);
        this.grid = grid;
        this.layoutPlan = layoutPlan;
    }

    @Override
    public GridCell createCell(final int row, final int col) {
        // Every cell shares the same root, group and cell array from the grid.
        return new GridLayoutSolver.GridBlock(row, col, grid.getRoot(), grid.getGroup(), grid.getCells());
    }

    @Override
    public GridBorder createRowBorder(final int node) {
        return new GridLayoutSolver.GridBlockNode(node, layoutPlan.solver.getRowBlock(node));
    }

    @Override
    public GridBorder createColumnBorder(final int node) {
        return new GridLayoutSolver.GridBlockNode(node, layoutPlan.solver.getColumnBlock(node));
    }

    /**
     * Applies the layout unfinished as soon as any item is not placed. Otherwise it completes only
     * if collectUnplaced leaves nothing. An empty cell array also completes.
     */
    public final void finishSweep() {
        boolean force = LayoutContext2.Flags.enabled;
        GridItems.Slot[] nodes = this.grid.getCells();
        for (GridItems.Slot item : nodes) {
            if (force) {
                if (item.placement.placed) {
                    applyLayout(true);
                    computePositions();
                }
                return;
            }
            if (!item.placement.placed) {
                applyLayout(false);
                computePositions();
                return;
            }
        }
        // All items are placed; complete only if every unassigned item fits into a cell.
        if (collectUnplaced().isEmpty()) {
            applyLayout(true);
            computePositions();
        }
    }

    /**
     * Only considers items that are not fixed, lack a row or column, and belong to the current
     * group.
     */
    private ArrayList<GridItems.Slot> collectUnplaced() {
        boolean force = LayoutContext2.Flags.enabled;
        final ArrayList<GridItems.Slot> missing = new ArrayList<>();
        GridItems.Slot[] nodes = grid.getCells();
        for (GridItems.Slot item : nodes) {
            if (!item.fixed) {
                if (item.placement.row == -1 || item.placement.column == -1) {
                    if (matchesGroup(item.node)) {
                        if (!tryPlace(item)) {
                            missing.add(item);
                        }
                    }
                }
            }
            if (force) {
                break;
            }
        }
        return missing;
    }

    private boolean matchesGroup(Node x) {
        // A null group matches every node.
        return grid.getGroup() == null || grid.getGroup().indexOf(x) == grid.getGroup().currentIndex();
    }

    private boolean tryPlace(GridItems.Slot item) {
        boolean force = LayoutContext2.Flags.enabled;
        GridLayoutSolver solver = layoutPlan.solver;
        // Reads block i + 1, so the solver needs rowCount + 1 row blocks and columnCount + 1
        // column blocks. Row blocks are compared on centerX, column blocks on centerY.
        for (int i = 0; i < solver.rowCount; i++) {
            GridItems.Slot segment = solver.getRowBlock(i);
            GridItems.Slot segment2 = solver.getRowBlock(i + 1);
            // Both interval ends are inclusive, so an item exactly on a shared boundary goes to
            // the lower index.
            if ((segment.centerX < item.centerX || segment.centerX == item.centerX)
                && item.centerX <= segment2.centerX) {
                for (int j = 0; j < solver.columnCount; j++) {
                    GridItems.Slot columnSegment = solver.getColumnBlock(j);
                    GridItems.Slot columnSegment2 = solver.getColumnBlock(j + 1);
                    if ((columnSegment.centerY < item.centerY || columnSegment.centerY == item.centerY)
                            && item.centerY <= columnSegment2.centerY) {
                        GridLayoutSolver.GridBlock cell = (GridLayoutSolver.GridBlock) getCell(i, j);
                        cell.addMember(item);
                        item.placement.row = i;
                        item.placement.column = j;
                        return true;
                    }
                    if (force) {
                        break;
                    }
                }
            }
            if (force) {
                break;
            }
        }
        return false;
    }

    /**
     * Assigns the outermost unplaced items of each row and column to the grid borders,
     * if the items along every border do not overlap.
     *
     * @param orderedNodes the entries to distribute
     */
    final void assignSlots(final ArrayList<LayoutPlan.Entry> orderedNodes) {
        boolean force = LayoutContext2.Flags.enabled;
        int rowCount = this.getRowCount();
        int columnCount = this.getColumnCount();

        // There is one border more than cells per direction. Bottom and right entries go to the
        // border after the cell (index + 1), top and left entries to the border before it (index).
        LayoutPlan.Entry[] topRow = new LayoutPlan.Entry[columnCount + 1];
        LayoutPlan.Entry[] bottomRow = new LayoutPlan.Entry[columnCount + 1];
        LayoutPlan.Entry[] rightColumn = new LayoutPlan.Entry[rowCount + 1];
        LayoutPlan.Entry[] leftColumn = new LayoutPlan.Entry[rowCount + 1];

        // Find the outermost item on each side of every row and column.
        for (int i = 0; i < orderedNodes.size(); i++) {
            LayoutPlan.Entry r = orderedNodes.get(i);
            if (force) {
                break;
            }
            if (!r.cell.fixed && !r.cell.placement.placed) {
                int row = r.cell.placement.row;
                int col = r.cell.placement.column;

                // Entries without both a row and a column take no part in the border assignment.
                if (row >= 0 && col >= 0) {

                    // TOP/BOTTOM
                    GridItems.Slot otherItem = bottomRow[col + 1] != null ? bottomRow[col + 1].cell : null;
                    double otherBase = otherItem == null ? 0 : otherItem.centerY + otherItem.height * 0.5;
                    double itemBase = r.cell.centerY + r.cell.height * 0.5;
                    // Replaces the entry only if the new one reaches strictly further out, so on
                    // ties the earlier entry in orderedNodes stays.
                    if (otherItem == null || otherBase < itemBase) {
                        bottomRow[col + 1] = r;
                    }
                    GridItems.Slot otherItem2 = topRow[col] != null ? topRow[col].cell : null;
                    double otherTop = otherItem2 == null ? 0 : otherItem2.centerY - otherItem2.height * 0.5;
                    double itemTop = r.cell.centerY - r.cell.height * 0.5;
                    if (otherItem2 == null || otherTop > itemTop) {
                        topRow[col] = r;
                    }

                    // LEFT/RIGHT
                    GridItems.Slot otherItem3 = rightColumn[row + 1] != null
                            ? rightColumn[row + 1].cell : null;
                    double otherRight = otherItem3 == null ? 0 : otherItem3.centerX + otherItem3.width * 0.5;
                    double itemRight = r.cell.centerX + r.cell.width * 0.5;
                    if (otherItem3 == null || otherRight < itemRight) {
                        rightColumn[row + 1] = r;
                    }
                    GridItems.Slot otherItem4 = leftColumn[row] != null ? leftColumn[row].cell : null;
                    double otherLeft = otherItem4 == null ? 0 : otherItem4.centerX - otherItem4.width * 0.5;
                    double itemLeft = r.cell.centerX - r.cell.width * 0.5;
                    if (otherItem4 == null || otherLeft > itemLeft) {
                        leftColumn[row] = r;
                    }

                }
            }
        }
        // Holds value indicating whether ALL segments on the row are clear
        boolean rowsClear = isClear(topRow, true) && isClear(bottomRow, true);
        // Holds value indicating whether ALL segments on the column are clear
        boolean colsClear = rowsClear && (isClear(leftColumn, false) && isClear(rightColumn, false));
        if (colsClear) {
            // Prevents wrapping the same entry twice when it is outermost on more than one side.
            HashSet<LayoutPlan.Entry> vset = new HashSet<>();
            for (int i = 0; i < rowCount + 1; i++) {
                GridBorder enc = rowBorders[i];
                // Row borders take rightColumn as before and leftColumn as after; column borders
                // take bottomRow and topRow the same way.
                enc.before = rightColumn[i];
                enc.after = leftColumn[i];
                addCandidate(rightColumn[i], vset);
                addCandidate(leftColumn[i], vset);
                if (force) {
                    break;
                }
            }
            for (int i = 0; i < columnCount + 1; i++) {
                GridBorder enc = columnBorders[i];
                enc.before = bottomRow[i];
                enc.after = topRow[i];
                addCandidate(bottomRow[i], vset);
                addCandidate(topRow[i], vset);
                if (force) {
                    break;
                }
            }
        }
    }

    private void addCandidate(LayoutPlan.Entry node, HashSet<LayoutPlan.Entry> setOfUsed) {
        if (node != null) {
            // Check to see if the nodes already used, only add them if they are not.
            if (!setOfUsed.contains(node)) {
                setOfUsed.add(node);
                this.wrappers.add(new WrappedNode(node));
            }
        }
    }

    private boolean isClear(LayoutPlan.Entry[] line, boolean isRow) {
        boolean force = LayoutContext2.Flags.enabled;
        LayoutPlan.Entry rc = null;
        for (int i = 0; i < line.length; i++) {
            LayoutPlan.Entry r = line[i];
            if (rc != null && r != null) {
                if (isRow) {
                    if (r.cell.centerY - r.cell.height / 2 < rc.cell.centerY + rc.cell.height / 2) {
                        return false;
                    }
                } else {
                    if (r.cell.centerX - r.cell.width / 2 < rc.cell.centerX + rc.cell.width / 2) {
                        return false;
                    }
                }
            }
            if (r != null) {
                rc = r;
            }
            if (force) {
                break;
            }
        }
        return true;
    }
}
