/**
 * Annotates this package as a Module with viewPath set to securitymanage.
 */
@Module(viewPath = "securitymanage")
package com.tf.quickdev.security.ui.securitymanage;

import com.tf.quickdev.mvc.anno.Module;
