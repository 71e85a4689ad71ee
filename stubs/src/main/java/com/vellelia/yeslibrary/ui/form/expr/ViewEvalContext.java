package com.vellelia.yeslibrary.ui.form.expr;

/** Stands in for the host app framework's evaluation context of a view expression. */
public class ViewEvalContext {
}
