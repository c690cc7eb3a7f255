/*
 * Builds a grid of cells and borders from a layout plan's solver and assigns the plan's items to
 * them. The constructor hands the solver's row and column infos to the base grid, whose factory
 * methods build each cell from the shared cell source and each border from the solver block of the
 * same index. finishSweep applies the layout as incomplete if any item is unplaced; otherwise it
 * first tries to drop each unassigned item into the cell whose block bounds contain it and
 * completes only when all fit. assignSlots separately links the outermost unplaced entries of each
 * row and column to the borders.
 */
package com.syvoto.ylafc.layout3;

import java.util.ArrayList;
import java.util.HashSet;

import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.grid.BlockLayout.Block;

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
        // Only row and column differ between cells; the root, group and item array come from the
        // same source each time.
        return new GridLayoutSolver.GridBlock(row, col, grid.getRoot(), grid.getGroup(), grid.getCells());
    }

    @Override
    public GridBorder createRowBorder(final int node) {
        // Border i carries the solver's row block i, the same block tryPlace uses as the lower
        // bound of row i.
        return new GridLayoutSolver.GridBlockNode(node, layoutPlan.solver.getRowBlock(node));
    }

    @Override
    public GridBorder createColumnBorder(final int node) {
        return new GridLayoutSolver.GridBlockNode(node, layoutPlan.solver.getColumnBlock(node));
    }

    public final void finishSweep() {
        boolean force = LayoutContext2.Flags.enabled;
        Block[] nodes = this.grid.getCells();
        for (Block item : nodes) {
            if (force) {
                if (item.info.placed) {
                    applyLayout(true);
                    computePositions();
                }
                return;
            }
            // The first unplaced item stops the scan and applies the layout as not complete;
            // positions are computed in both outcomes.
            if (!item.info.placed) {
                applyLayout(false);
                computePositions();
                return;
            }
        }
        // All items are placed; complete only if every unassigned item fits into a cell.
        if (collectUnplaced().isEmpty()) {
            // collectUnplaced has already assigned rows and columns where it could; if any item
            // fit no cell, neither applyLayout nor computePositions runs.
            applyLayout(true);
            computePositions();
        }
    }

    /**
     * Runs tryPlace for every non-fixed item of the current group that lacks a row or a column and
     * returns those for which no cell was found; items that already have both are left alone.
     */
    private ArrayList<Block> collectUnplaced() {
        boolean force = LayoutContext2.Flags.enabled;
        final ArrayList<Block> missing = new ArrayList<>();
        Block[] nodes = grid.getCells();
        for (Block item : nodes) {
            if (!item.info.fixed) {
                if (item.info.row == -1 || item.info.column == -1) {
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
        // Without a group every node matches; with one, only nodes whose index in it equals its
        // current index do.
        return grid.getGroup() == null || grid.getGroup().indexOf(x) == grid.getGroup().currentIndex();
    }

    /**
     * Searches rows, then columns within a matching row, for block pairs that enclose the item and
     * adds it to the first such cell, setting its row and column; on false the item stays
     * unassigned.
     */
    private boolean tryPlace(Block item) {
        boolean force = LayoutContext2.Flags.enabled;
        GridLayoutSolver solver = layoutPlan.solver;
        for (int i = 0; i < solver.rowCount; i++) {
            Block segment = solver.getRowBlock(i);
            // Block i + 1 is read for the last row too, so the solver must supply rowCount + 1 row
            // blocks, and likewise columnCount + 1 column blocks.
            Block segment2 = solver.getRowBlock(i + 1);
            // Both bounds are inclusive: with row blocks at x 0, 50 and 100, an item at x 50 falls
            // into row 0, and an item whose column is not found in one row can still match the
            // next row.
            if ((segment.x < item.x || segment.x == item.x)
                && item.x <= segment2.x) {
                for (int j = 0; j < solver.columnCount; j++) {
                    Block columnSegment = solver.getColumnBlock(j);
                    Block columnSegment2 = solver.getColumnBlock(j + 1);
                    if ((columnSegment.y < item.y || columnSegment.y == item.y)
                            && item.y <= columnSegment2.y) {
                        GridLayoutSolver.GridBlock cell = (GridLayoutSolver.GridBlock) getCell(i, j);
                        cell.addMember(item);
                        item.info.row = i;
                        item.info.column = j;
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

        // One slot per border, count + 1 each: an entry in column c competes for bottomRow[c + 1]
        // and topRow[c], and one in row r for rightColumn[r + 1] and leftColumn[r].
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
            // Only entries that are neither fixed nor placed and already hold a row and a column
            // take part.
            if (!r.cell.info.fixed && !r.cell.info.placed) {
                int row = r.cell.info.row;
                int col = r.cell.info.column;

                if (row >= 0 && col >= 0) {

                    // TOP/BOTTOM
                    Block otherItem = bottomRow[col + 1] != null ? bottomRow[col + 1].cell : null;
                    double otherBase = otherItem == null ? 0 : otherItem.y + otherItem.height * 0.5;
                    double itemBase = r.cell.y + r.cell.height * 0.5;
                    // The stored entry is replaced when the new one has a larger y plus half
                    // height; the top slot keeps the smallest y minus half height.
                    if (otherItem == null || otherBase < itemBase) {
                        bottomRow[col + 1] = r;
                    }
                    Block otherItem2 = topRow[col] != null ? topRow[col].cell : null;
                    double otherTop = otherItem2 == null ? 0 : otherItem2.y - otherItem2.height * 0.5;
                    double itemTop = r.cell.y - r.cell.height * 0.5;
                    if (otherItem2 == null || otherTop > itemTop) {
                        topRow[col] = r;
                    }

                    // LEFT/RIGHT
                    Block otherItem3 = rightColumn[row + 1] != null
                            ? rightColumn[row + 1].cell : null;
                    double otherRight = otherItem3 == null ? 0 : otherItem3.x + otherItem3.width * 0.5;
                    double itemRight = r.cell.x + r.cell.width * 0.5;
                    // Right keeps the largest x plus half width, left the smallest x minus half
                    // width.
                    if (otherItem3 == null || otherRight < itemRight) {
                        rightColumn[row + 1] = r;
                    }
                    Block otherItem4 = leftColumn[row] != null ? leftColumn[row].cell : null;
                    double otherLeft = otherItem4 == null ? 0 : otherItem4.x - otherItem4.width * 0.5;
                    double itemLeft = r.cell.x - r.cell.width * 0.5;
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
        // colsClear already includes rowsClear, so borders are written only when all four lines
        // are clear; otherwise borders and wrappers stay unchanged.
        if (colsClear) {
            // Shared by both loops, so an entry that is outermost on several sides is wrapped only
            // once per call.
            HashSet<LayoutPlan.Entry> vset = new HashSet<>();
            for (int i = 0; i < rowCount + 1; i++) {
                GridBorder enc = rowBorders[i];
                // Row border i gets the right-most entry of row i - 1 as before and the left-most
                // entry of row i as after; either may be null.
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
                // Column border i likewise takes the entry of column i - 1 with the largest lower
                // edge as before and the one of column i with the smallest upper edge as after.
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

    /**
     * Walks the line in index order, skipping empty slots, and requires each entry's lower edge to
     * be no less than the upper edge of the previous non-empty entry; rows compare along y,
     * columns along x.
     */
    private boolean isClear(LayoutPlan.Entry[] line, boolean isRow) {
        boolean force = LayoutContext2.Flags.enabled;
        LayoutPlan.Entry rc = null;
        for (int i = 0; i < line.length; i++) {
            LayoutPlan.Entry r = line[i];
            if (rc != null && r != null) {
                if (isRow) {
                    // Example: a previous entry at y 10 with height 10 ends at 15; a next entry at
                    // y 18 with height 4 starts at 16 and passes, with height 8 it starts at 14
                    // and fails, and touching edges pass.
                    if (r.cell.y - r.cell.height / 2 < rc.cell.y + rc.cell.height / 2) {
                        return false;
                    }
                } else {
                    if (r.cell.x - r.cell.width / 2 < rc.cell.x + rc.cell.width / 2) {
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
