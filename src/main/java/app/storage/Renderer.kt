/*
 * Implementations must accept a null page as well as the box.
 */
package app.storage

import android.graphics.RectF
import app.ink.Page

/***
 * 渲染器，将页面渲染到指定区域
 */
interface Renderer {
  fun renderInBox(page: Page?, graphicsBox: RectF)
}
