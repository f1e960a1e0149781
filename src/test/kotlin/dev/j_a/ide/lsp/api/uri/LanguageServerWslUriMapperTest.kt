package dev.j_a.ide.lsp.api.uri

import com.intellij.execution.wsl.WSLDistribution
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LanguageServerWslUriMapperTest {
  private val mapper: LanguageServerUriMapper = LanguageServerWslUriMapper(WSLDistribution("Ubuntu"))

  @Test
  fun `a mounted drive maps to the Windows drive and back`() {
    // /mnt/<letter> maps to that Windows drive, with the colon encoded as %3A.
    assertEquals("file:///C%3A/Users/me/a.txt", mapper.fromServerUri("file:///mnt/c/Users/me/a.txt"))
    assertEquals("file:///mnt/c/Users/me/a.txt", mapper.toServerUri("file:///C%3A/Users/me/a.txt"))
  }

  @Test
  fun `a path inside the distribution maps to its UNC path and back`() {
    // Other paths map to the distribution's UNC host, with '$' encoded as %24.
    assertEquals("file://wsl%24/Ubuntu/home/me/a.txt", mapper.fromServerUri("file:///home/me/a.txt"))
    assertEquals("file:///home/me/a.txt", mapper.toServerUri("file://wsl%24/Ubuntu/home/me/a.txt"))
  }

  @Test
  fun `what the distribution can't map stays unchanged`() {
    assertEquals("no uri", mapper.fromServerUri("no uri"))
    assertEquals("no uri", mapper.toServerUri("no uri"))
    // A UNC path of another distribution stays unchanged.
    assertEquals("file://wsl%24/Debian/a.txt", mapper.toServerUri("file://wsl%24/Debian/a.txt"))
    assertEquals("no uri", LanguageServerUriMapper.Identity.toServerUri("no uri"))
  }
}
