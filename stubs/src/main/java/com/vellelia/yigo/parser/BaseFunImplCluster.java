package com.vellelia.yigo.parser;

/** Stands in for the host app framework's cluster of script functions that a plug-in registers. */
public abstract class BaseFunImplCluster {
	/** Rows of { function name, implementation class (a BaseViewFunctionImpl) }. */
	public abstract Object[][] getImplTable();
}
