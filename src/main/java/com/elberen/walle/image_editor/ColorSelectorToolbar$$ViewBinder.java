/*
 * Collects the toolbar's seven colour buttons into its colorButtons list when binding, and clears
 * that list again when unbinding.
 */
package com.elberen.walle.image_editor;

import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.Utils;
import butterknife.internal.ViewBinder;

import com.elberen.walle.R;

public class ColorSelectorToolbar$$ViewBinder<T extends com.elberen.walle.image_editor.ColorSelectorToolbar> implements ViewBinder<T> {
  /**
   * Each lookup is required, so a layout without any one of these ids fails the bind; the list
   * order here is the order the toolbar pairs buttons with colours.
   */
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    target.colorButtons = Utils.listOf(
        finder.<Button>findRequiredView(source, R.id.color_btn_t, "field 'colorButtons'"), 
        finder.<Button>findRequiredView(source, R.id.color_btn_w, "field 'colorButtons'"), 
        finder.<Button>findRequiredView(source, R.id.color_btn_g, "field 'colorButtons'"), 
        finder.<Button>findRequiredView(source, R.id.color_btn_c, "field 'colorButtons'"), 
        finder.<Button>findRequiredView(source, R.id.color_btn_y, "field 'colorButtons'"), 
        finder.<Button>findRequiredView(source, R.id.color_btn_m, "field 'colorButtons'"), 
        finder.<Button>findRequiredView(source, R.id.color_btn_b, "field 'colorButtons'"));
    return unbinder;
  }

  /**
   * Protected so a subclass can return its own unbinder.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  /**
   * Holds the target only until unbind, so the binding can be released once.
   */
  protected static class InnerUnbinder<T extends com.elberen.walle.image_editor.ColorSelectorToolbar> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A second unbind call fails instead of running again on a released target.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Subclasses can override this to clear more fields.
     */
    protected void unbind(T target) {
      target.colorButtons = null;
    }
  }
}
