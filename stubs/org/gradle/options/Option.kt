// Stand-in for Gradle's @Option; see org/gradle/Api.kt.
package org.gradle.api.tasks.options

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Option(val option: String, val description: String)
