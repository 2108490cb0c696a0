@ParametersAreNonnullByDefault
@FieldsAreNonnullByDefault
@ReturnTypesAreNonnullByDefault
package com.dallemex.testhost.api.impl;

import com.dallemex.annotations.FieldsAreNonnullByDefault;
import com.dallemex.annotations.ReturnTypesAreNonnullByDefault;

import javax.annotation.ParametersAreNonnullByDefault;
