package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * The function rewriters that FunctionSubstitute (validators) and CoreFunctionSubstitute
 * (validatorsCopy) apply, and those whose rewrites are taken without validation
 * (standardValidators). No entries are registered: the tree holds no substitution table.
 */
final class Validators {
	public static final List<FunctionRewriter> validators = new ArrayList<FunctionRewriter>();
	public static final List<FunctionRewriter> validatorsCopy = new ArrayList<FunctionRewriter>(validators);
	public static final List<FunctionRewriter> standardValidators = new ArrayList<FunctionRewriter>();

	private Validators() {
	}
}
