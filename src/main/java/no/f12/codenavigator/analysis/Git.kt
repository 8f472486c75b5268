package no.f12.codenavigator.analysis

import java.io.File

data class GitCommit(val hash: String, val files: List<String>)

/** [file] was changed in [commits] commits. */
data class Hotspot(val file: String, val commits: Int)

object GitLogRunner {
    /**
     * The commits of the git repository at [projectDir], newest first, each with the files it changed; only those
     * after [after] (any date git reads) when given. With [followRenames], a renamed file is listed under its new name;
     * without, renames count as a deletion and an addition. Outside a repository there are none.
     */
    fun run(projectDir: File, after: String?, followRenames: Boolean): List<GitCommit> {
        // --format=@%H puts each commit's hash on its own line behind "@", which is what the
        // output is later split on. --name-only lists that commit's files below the hash.
        val command = listOfNotNull(
            "git", "log", "--format=@%H", "--name-only", if (followRenames) "-M" else "--no-renames", after?.let { "--after=$it" },
        )
        val process = ProcessBuilder(command).directory(projectDir).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // All of stdout is read before waiting, so git cannot stall on a full pipe; stderr is
        // discarded for the same reason.
        val output = process.inputStream.bufferedReader().readText()
        if (process.waitFor() != 0) return emptyList()
        // Only the first chunk still starts with "@", since the split eats the rest. Example:
        // "@a1\n\nX.kt\n@b2\n" gives GitCommit(a1, [X.kt]) and GitCommit(b2, []).
        return output.split("\n@").map { it.removePrefix("@").lines().filter(String::isNotBlank) }.filter { it.isNotEmpty() }
            .map { lines -> GitCommit(lines.first(), lines.drop(1)) }
    }
}

object HotspotBuilder {
    /** Files by how many commits changed them, most first; those changed fewer than [minCommits] times left out, at most [top]. */
    fun build(commits: List<GitCommit>, minCommits: Int, top: Int): List<Hotspot> =
        commits.flatMap { it.files.distinct() }.groupingBy { it }.eachCount()
            .filterValues { it >= minCommits }
            .map { (file, count) -> Hotspot(file, count) }
            .sortedWith(compareByDescending<Hotspot> { it.commits }.thenBy { it.file })
            .take(top)
}
