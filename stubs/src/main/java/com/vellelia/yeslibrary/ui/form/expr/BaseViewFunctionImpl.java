package com.vellelia.yeslibrary.ui.form.expr;

import com.vellelia.yigo.parser.IExecutor;

/**
 * Stands in for the host app framework's base of a script function: the host calls
 * {@link #eval}, which keeps the call's arguments for {@link #getString(int)} and runs
 * {@link #evalImpl}.
 */
public abstract class BaseViewFunctionImpl {
	private Object[] args;

	public Object eval(String name, ViewEvalContext context, Object[] args, IExecutor executor) throws Throwable {
		this.args = args;
		return evalImpl(name, context, args, executor);
	}

	public abstract Object evalImpl(String name, ViewEvalContext context, Object[] args, IExecutor executor) throws Throwable;

	/** Argument index of the current call as a string; null gives "". */
	public String getString(int index) {
		return args[index] == null ? "" : args[index].toString();
	}
}
