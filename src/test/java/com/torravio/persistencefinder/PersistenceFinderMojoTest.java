/*
 * Tests that running the mojo on a build output directory writes
 * META-INF/services/persistence-classes, listing one dotted class name for each .hbm.xml mapping
 * file found there. Each test builds a temporary directory tree, calls run, then either reads the
 * list back through written or expects a MojoExecutionException.
 */
package com.torravio.persistencefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PersistenceFinderMojoTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Sets the mojo's private fields by reflection, including an empty MavenProject, before
     * execute is called.
     */
    private void run(File outputDirectory) throws Exception
    {
	PersistenceFinderMojo mojo = new PersistenceFinderMojo();
	this.inject(mojo, "outputDirectory", outputDirectory);
	this.inject(mojo, "project", new MavenProject());
	mojo.execute();
    }

    private void inject(Object mojo, String name, Object value) throws Exception
    {
	Field field = PersistenceFinderMojo.class.getDeclaredField(name);
	field.setAccessible(true);
	field.set(mojo, value);
    }

    /**
     * Reads the list into a set, so the assertions ignore line order and duplicate lines.
     */
    private Set<String> written(File outputDirectory) throws Exception
    {
	File list = new File(outputDirectory, "META-INF/services/persistence-classes");
	return new HashSet<String>(Files.readAllLines(list.toPath()));
    }

    private void touch(File dir, String path, String text) throws Exception
    {
	File f = new File(dir, path);
	f.getParentFile().mkdirs();
	Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void listsEveryMappingAndReplacesTheOldList() throws Exception
    {
	File out = this.tmp.newFolder("classes");
	// The test expects com/x/Foo.hbm.xml to appear as com.x.Foo in the list.
	this.touch(out, "com/x/Foo.hbm.xml", "<hibernate-mapping/>");
	this.touch(out, "org/y/z/Bar.hbm.xml", "<hibernate-mapping/>");
	// A class file without a mapping adds no entry.
	this.touch(out, "com/x/Foo.class", "");
	// The stale com.old.Gone entry must be gone afterwards, so the list is replaced, not appended
	// to.
	this.touch(out, "META-INF/services/persistence-classes", "com.old.Gone\n");
	this.run(out);
	assertEquals(new HashSet<String>(Arrays.asList("com.x.Foo", "org.y.z.Bar")), this.written(out));
    }

    @Test
    public void createsAMissingOutputDirectory() throws Exception
    {
	File out = new File(this.tmp.getRoot(), "not/yet");
	this.run(out);
	assertTrue(this.written(out).isEmpty());
    }

    @Test
    public void failsWhenTheListCannotBeWritten() throws Exception
    {
	File out = this.tmp.newFolder("classes");
	// A directory at the list's path makes writing the file fail.
	new File(out, "META-INF/services/persistence-classes").mkdirs();
	try
	{
	    this.run(out);
	    fail();
	}
	catch (MojoExecutionException e)
	{
	    assertTrue(e.getMessage(), e.getMessage().startsWith("Error creando archivo"));
	}
    }
}
