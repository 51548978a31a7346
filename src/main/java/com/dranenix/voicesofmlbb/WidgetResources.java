package com.dranenix.voicesofmlbb;

/**
 * The app's own attribute sets of its custom widgets, as the widgets read them.
 */
public final class WidgetResources {

	private WidgetResources() {
	}

	public static final class StyleableAttrs {

		private StyleableAttrs() {
		}

		/**
		 * Attributes of {@link AspectRatioImageView}, in this order: ratio lock flags, height
		 * ratio, reference view id, width ratio.
		 */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
