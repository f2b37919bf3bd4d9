/*
 * Draws a small grid map of a TV's multi-block area inside the screen's preview rect. update turns
 * the area, the check result, and the block position and facing into grid bounds, a cell size and
 * a grid origin, and stores them in fields. render then uses those fields to draw the paper, grid
 * lines, the tinted area, any problem block and a marker on column 0, row 0. update must run
 * before render whenever the area or check changes.
 */
package io.github.sylelor.wirelessautomate.client.tv;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.tv.TvArea;
import io.github.sylelor.wirelessautomate.tv.TvAreaCheck;
import io.github.sylelor.wirelessautomate.tv.TvBlock;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

final class TvAreaPreview {
   /**
    * Largest cell size in pixels.
    */
   private static final int MAX_CELL = 16;
   private static final int PAD = 4;
   /**
    * How many cells past the margin a problem block may lie and still be shown on the grid.
    */
   private static final int REACH = 8;
   private TvArea area = TvArea.SINGLE;
   private boolean bad;
   private boolean hasProblemCell;
   private int problemCol;
   private int problemRow;
   private int colMin;
   private int rowMax;
   private int cols;
   private int rows;
   private int cell;
   private int gridX;
   private int gridY;

   void update(TvArea area, TvAreaCheck.Problem problem, BlockPos pos, Direction facing) {
      this.area = area;
      this.bad = !problem.ok();
      this.hasProblemCell = false;
      // The grid shows the area plus a one-cell margin on every side.
      this.colMin = -area.anchorCol() - 1;
      int colMax = area.width() - area.anchorCol();
      int rowMin = -area.anchorRow() - 1;
      this.rowMax = area.height() - area.anchorRow();
      BlockPos at = problem.pos();
      if (at != null) {
         Direction right = TvBlock.rightOf(facing);
         // The world offset is projected onto the direction right of facing to get a column, and
         // the height difference gives the row.
         int col = (at.getX() - pos.getX()) * right.getStepX() + (at.getZ() - pos.getZ()) * right.getStepZ();
         int row = at.getY() - pos.getY();
         // Widen the grid to include the problem block only when it is close enough.
         if (col >= this.colMin - REACH && col <= colMax + REACH && row >= rowMin - REACH && row <= this.rowMax + REACH) {
            this.hasProblemCell = true;
            this.problemCol = col;
            this.problemRow = row;
            this.colMin = Math.min(this.colMin, col);
            colMax = Math.max(colMax, col);
            rowMin = Math.min(rowMin, row);
            this.rowMax = Math.max(this.rowMax, row);
         }
      }

      this.cols = colMax - this.colMin + 1;
      this.rows = this.rowMax - rowMin + 1;
      // The cell size is the tighter of the two axis fits inside the padded preview, capped at
      // MAX_CELL and never below 1. For example, 100 inner pixels over 5 columns gives 20, which
      // is capped to 16.
      this.cell = Math.max(
         1, Math.min(MAX_CELL, Math.min((TvScreenLayout.PREVIEW.w() - 2 * PAD) / this.cols, (TvScreenLayout.PREVIEW.h() - 2 * PAD) / this.rows))
      );
      // Centers the grid in the preview; these offsets are relative to the screen origin, and
      // render adds left and top.
      this.gridX = TvScreenLayout.PREVIEW.x() + (TvScreenLayout.PREVIEW.w() - this.cols * this.cell) / 2;
      this.gridY = TvScreenLayout.PREVIEW.y() + (TvScreenLayout.PREVIEW.h() - this.rows * this.cell) / 2;
   }

   private int cellX(int col) {
      return this.gridX + (col - this.colMin) * this.cell;
   }

   private int cellY(int row) {
      // Rows are flipped so the highest row (rowMax) is at the top, since screen y grows downward.
      return this.gridY + (this.rowMax - row) * this.cell;
   }

   void render(GuiGraphics g, int left, int top) {
      GuiPaint.inset(g, left + TvScreenLayout.PREVIEW.x(), top + TvScreenLayout.PREVIEW.y(), TvScreenLayout.PREVIEW.w(), TvScreenLayout.PREVIEW.h());
      int x0 = left + this.gridX;
      int y0 = top + this.gridY;
      int w = this.cols * this.cell;
      int h = this.rows * this.cell;
      g.fill(x0, y0, x0 + w, y0 + h, GuiPaint.VIEW_PAPER);
      // Grid lines are skipped on cells under 4 px, where they would cover most of each cell.
      if (this.cell >= 4) {
         for (int i = 0; i <= this.cols; i++) {
            g.fill(x0 + i * this.cell, y0, x0 + i * this.cell + 1, y0 + h, GuiPaint.VIEW_GRID);
         }

         for (int i = 0; i <= this.rows; i++) {
            g.fill(x0, y0 + i * this.cell, x0 + w, y0 + i * this.cell + 1, GuiPaint.VIEW_GRID);
         }
      }

      int color = this.bad ? GuiPaint.DANGER : GuiPaint.ACCENT;
      int ax = left + this.cellX(-this.area.anchorCol());
      // The area's top-left cell is column -anchorCol and row height-1-anchorRow, its topmost row.
      int ay = top + this.cellY(this.area.height() - 1 - this.area.anchorRow());
      int aw = this.area.width() * this.cell;
      int ah = this.area.height() * this.cell;
      // The area gets a translucent tint (alpha 64), red-toned DANGER when the check failed,
      // otherwise ACCENT.
      g.fill(ax, ay, ax + aw, ay + ah, GuiPaint.alpha(color, 64));
      if (this.hasProblemCell) {
         int px = left + this.cellX(this.problemCol);
         int py = top + this.cellY(this.problemRow);
         g.fill(px, py, px + this.cell, py + this.cell, GuiPaint.DANGER);
      }

      int bx = left + this.cellX(0);
      int by = top + this.cellY(0);
      // The marker on the cell at row 0, column 0 is inset 2 px on cells of 6 px or more, and
      // fills the whole cell on smaller ones.
      int inset = this.cell >= 6 ? 2 : 0;
      g.fill(bx + inset, by + inset, bx + this.cell - inset, by + this.cell - inset, GuiPaint.RING);
      GuiPaint.outline(g, ax - 1, ay - 1, aw + 2, ah + 2, color);
      if (this.cell >= 4) {
         // A second outline inside the first makes the border 2 px thick when cells are big
         // enough.
         GuiPaint.outline(g, ax, ay, aw, ah, color);
      }
   }
}
