package no.f12.codenavigator.navigation.classinfo

import java.io.File
import no.f12.codenavigator.navigation.bytecode.ClassModel
import no.f12.codenavigator.navigation.bytecode.ScanResult
import no.f12.codenavigator.navigation.bytecode.readClassFiles

object ClassScanner {
    /** Every class in the directories, with its fields, methods and modifiers. */
    fun scan(classDirectories: List<File>): ScanResult<List<ClassModel>> = readClassFiles(classDirectories)
}
