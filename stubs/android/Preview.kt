// Stand-in for Android Compose's @Preview (androidx.compose.ui.tooling.preview); the JVM build
// has it only under androidx.compose.desktop. It marks a preview and does nothing.
package androidx.compose.ui.tooling.preview

/**
 * No parameters, unlike Compose's Preview.
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.ANNOTATION_CLASS)
annotation class Preview
