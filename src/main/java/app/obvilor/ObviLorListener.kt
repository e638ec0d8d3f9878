package app.obvilor

import com.renreria.uicomponents.colors.model.HsvColor

/**
 * Receives each color change from a picker page; ObviLorPresenter implements it.
 */
interface ObviLorListener {

    fun onColorChanged(color: HsvColor)
}
