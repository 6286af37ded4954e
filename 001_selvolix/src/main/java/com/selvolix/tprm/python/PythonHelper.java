/*
 * Runs Jython callables for Java code and converts their results into plain Java values. A shared
 * interpreter is created on first use and has Robot Framework's BuiltIn imported at once.
 * callPythonFunction wraps each call in a PythonLogContext, so the call and its return are logged
 * under a numbered PyCall tag. It then maps the returned PyObject through toObject and rethrows
 * any failure as TPRMTesterException.
 */
package com.selvolix.tprm.python;

import com.selvolix.iontesterrobotlib.TPRMTesterException;
import com.selvolix.tprm.mkv.AutoLogContext;

import java.util.ArrayList;

import org.python.core.PyObject;
import org.python.core.PyType;
import org.python.util.PythonInterpreter;

public class PythonHelper {
	private static PythonInterpreter _interpreter;
	
	public static PythonInterpreter getInterpreter() {
		if(_interpreter == null) {
			PythonInterpreter pyi = new PythonInterpreter();
			pyi.exec("from robot.libraries.BuiltIn import BuiltIn\n");
			_interpreter = pyi;
		}
		return _interpreter;
	}

	/**
	 * Strings become String, int becomes Integer, float becomes Double and None becomes null.
	 * Lists and tuples become an Object[] converted item by item, so nested sequences give nested
	 * arrays; e.g. (1, "a") gives {1, "a"}. Any other type name, such as dict, throws.
	 */
	public static Object toObject(PyObject pyObj) throws Exception {
		PyType pyType = pyObj.getType();
		String pyTypeName = pyType.getName();
		if("unicode".equals(pyTypeName) || "str".equals(pyTypeName)) {
			return pyObj.asString();
		}
		else if("int".equals(pyTypeName)) {
			return pyObj.asInt();
		}
		else if("float".equals(pyTypeName)) {
			return pyObj.asDouble();
		}
		else if("NoneType".equals(pyTypeName)) {
			return null;
		}
		
		else if(pyObj.isSequenceType() && ("list".equals(pyTypeName) || "tuple".equals(pyTypeName))) {
			ArrayList<Object> objList = new ArrayList<Object>();
			for(PyObject item : pyObj.asIterable()) {
				objList.add(toObject(item));
			}
			return objList.toArray();
		}
		else {
			throw new TPRMTesterException("PythonHelper.toObject exception: unexpected python type " + pyTypeName);
		}
	}    

	public static Object callPythonFunction(PyObject pyFunction, Object ... args) throws TPRMTesterException {
		try (AutoLogContext logContext = PythonLogContext.createCall(pyFunction, args))
		{
			try {
				PyObject pyRet = pyFunction._jcall(args);
				return toObject(pyRet);
			}
			catch (Exception ex) {
				throw new TPRMTesterException(String.format("PythonHelper.callPythonFunction exception: %s [%s]", ex.toString(), ex.getClass().getName()));
			}
		}
	}
}
