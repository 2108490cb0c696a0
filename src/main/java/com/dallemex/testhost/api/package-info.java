/**
 * Parameters, fields and return values in this package are non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
@FieldsAreNonnullByDefault
@ReturnTypesAreNonnullByDefault
package com.dallemex.testhost.api;

import com.dallemex.annotations.FieldsAreNonnullByDefault;
import com.dallemex.annotations.ReturnTypesAreNonnullByDefault;

import javax.annotation.ParametersAreNonnullByDefault;
