// Stand-in for Gradle's @DisableCachingByDefault; see org/gradle/Api.kt.
package org.gradle.work

annotation class DisableCachingByDefault(val because: String)
