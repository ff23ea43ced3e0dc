/*
 * Maven goal that walks the build output directory for .hbm.xml mapping files and writes one class
 * name per file into META-INF/services/persistence-classes. execute prepares the services
 * directory, then passes the output directory to getClassNames as both root and starting folder
 * and writes each name it returns.
 */
package com.torravio.persistencefinder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.maven.artifact.DependencyResolutionRequiredException;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;

/**
 * Busca todas las clases que son pasibles de persistencia (archivos .hbm.xml)
 * en el directorio de salida.
 *
 * @goal find
 * @phase process-classes
 * @requiresDependencyResolution compile
 */
public class PersistenceFinderMojo extends AbstractMojo
{

    /**
     * El directorio de salida. En este directorio se escribe el archivo
     * META-INF/services/persistence-classes.
     *
     * @parameter default-value="${project.build.outputDirectory}"
     */
    private File outputDirectory;

    /**
     * @parameter default-value="${project}"
     * @required
     * @readonly
     */
    private MavenProject project;

    public void execute() throws MojoExecutionException
    {
	// The directory is created first because FileWriter does not create missing parent
	// directories.
	File services = new File(this.outputDirectory, "META-INF/services");
	if (!services.exists())
	{
	    services.mkdirs();
	}

	try
	{
	    Collection<URL> urls = new LinkedList<URL>();
	    Iterator iter = project.getCompileClasspathElements().iterator();
	    while (iter.hasNext())
	    {
		urls.add(new File((String) iter.next()).toURI().toURL());
	    }
	    urls.add(this.outputDirectory.toURI().toURL());
	    new URLClassLoader(urls.toArray(new URL[urls.size()]));
	}
	catch (MalformedURLException exc)
	{
	    throw new MojoExecutionException("Cannot load classpath", exc);
	}
	catch (DependencyResolutionRequiredException exc)
	{
	    throw new MojoExecutionException("Cannot load classpath", exc);
	}

	File service = new File(services, "persistence-classes");
	FileWriter w = null;

	try
	{
	    // FileWriter replaces any earlier file, so each run lists only the mappings found now.
	    w = new FileWriter(service);
	    this.getLog().info("Buscando clases de persistencia en " + this.outputDirectory);
	    for (String className : this.getClassNames(this.outputDirectory, this.outputDirectory))
	    {
		this.getLog().info("Encontrado " + className);
		w.write(className + "\n");
	    }
	}
	catch (IOException e)
	{
	    throw new MojoExecutionException("Error creando archivo " + service, e);
	}
	finally
	{
	    // w stays null when the FileWriter constructor fails, so there is nothing to close.
	    if (w != null)
	    {
		try
		{
		    w.close();
		}
		catch (IOException e)
		{
		    // A failed close is only logged, so the goal still ends without an exception.
		    this.getLog().error("No se pudo guardar el archivo");
		}
	    }
	}
    }
    
    /**
     * Recurses depth first, keeping start fixed as the root so every name is built relative to it;
     * the order follows listFiles, which File does not guarantee.
     */
    private Collection<String> getClassNames(File start, File parent)
    {
	Collection<String> classNames = new LinkedList<String>();
	for (File f : parent.listFiles())
	{
	    if (f.isDirectory())
	    {
		classNames.addAll(this.getClassNames(start, f));
	    }
	    else if (f.getName().endsWith(".hbm.xml"))
	    {
		// For example, with start /out and file /out/com/x/Foo.hbm.xml, removing the root gives
		// /com/x/Foo.hbm.xml, dropping the suffix gives /com/x/Foo, separators become dots giving
		// .com.x.Foo, and substring(1) yields com.x.Foo.
		classNames.add(f.getAbsolutePath().replace(start.getAbsolutePath(), "").replaceAll(".hbm.xml$","").replace(File.separator, ".").substring(1));
	    }
	}
	return classNames;
    }
}
