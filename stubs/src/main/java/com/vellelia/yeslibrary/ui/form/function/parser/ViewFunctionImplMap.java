package com.vellelia.yeslibrary.ui.form.function.parser;

import com.vellelia.yeslibrary.ui.form.expr.BaseViewFunctionImpl;
import com.vellelia.yeslibrary.ui.form.expr.ViewEvalContext;
import com.vellelia.yigo.parser.BaseFunImplCluster;
import com.vellelia.yigo.parser.IExecutor;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the host app framework's table of the script functions that view expressions
 * call: clusters register their functions by name, and the host evaluates a function by name
 * with a new instance of its implementation class.
 */
public class ViewFunctionImplMap {
	private static final ViewFunctionImplMap VIEW_INSTANCE = new ViewFunctionImplMap();

	private final Map<String, Constructor<? extends BaseViewFunctionImpl>> functions = new ConcurrentHashMap<>();

	public static ViewFunctionImplMap getViewInstance() {
		return VIEW_INSTANCE;
	}

	/** Registers each row { name, class } of the cluster's table; the classes may be private. */
	@SuppressWarnings("unchecked")
	public void regFunctionImplCluster(BaseFunImplCluster cluster) {
		for (Object[] row : cluster.getImplTable()) {
			try {
				Constructor<? extends BaseViewFunctionImpl> constructor = ((Class<? extends BaseViewFunctionImpl>) row[1]).getDeclaredConstructor();
				constructor.setAccessible(true);
				functions.put((String) row[0], constructor);
			} catch (NoSuchMethodException e) {
				throw new IllegalArgumentException("function " + row[0] + " has no constructor without arguments", e);
			}
		}
	}

	/** Names of the registered functions. */
	public Set<String> getFunctionNames() {
		return functions.keySet();
	}

	/** Evaluates the registered function name with args, as a view expression's call does. */
	public Object eval(String name, ViewEvalContext context, Object[] args, IExecutor executor) throws Throwable {
		Constructor<? extends BaseViewFunctionImpl> constructor = functions.get(name);
		if (constructor == null) {
			throw new IllegalArgumentException("function " + name + " is not registered");
		}
		return constructor.newInstance().eval(name, context, args, executor);
	}
}
