/*
 * Opens an SVNKit repository connection for one URL and attaches a default authentication manager
 * built from a user name and password. It keeps the URL string alongside the repository object so
 * callers can read both.
 */
package nl.ixvodex.archive.harvest.svn;

import nl.ixvodex.archive.harvest.UserPassword;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class ArchiveSvnRepository {
   private String url;
   private SVNRepository svnRepository;

   public ArchiveSvnRepository(UserPassword userPassword, String url) throws SVNException {
      this.url = url;
      // The URL must already be percent-encoded; a malformed URL makes the constructor throw
      // SVNException before any credentials are set.
      svnRepository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(url));

      // authentication
      ISVNAuthenticationManager authManager = SVNWCUtil.createDefaultAuthenticationManager(userPassword.getUser(), userPassword.getPassword());
      svnRepository.setAuthenticationManager(authManager);
   }

   public String getUrl() {
      return url;
   }

   public SVNRepository getSvnRepository() {
      return svnRepository;
   }
}
