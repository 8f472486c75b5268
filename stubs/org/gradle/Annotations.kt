// Stand-in for the Gradle task annotations the plug-in uses; see Api.kt.
package org.gradle.api.tasks

annotation class Internal

@Retention(AnnotationRetention.RUNTIME)
annotation class TaskAction
