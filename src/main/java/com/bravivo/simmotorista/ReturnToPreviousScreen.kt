/*
 * Goes back one screen by popping the navigation back stack.
 */
package com.bravivo.simmotorista

import androidx.navigation.NavHostController

fun returnToPreviousScreen(navController: NavHostController) {
    navController.popBackStack()
}
