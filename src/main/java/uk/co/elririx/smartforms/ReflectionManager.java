/*
 * Finds application classes and public fields that carry a given annotation, using reflection; a
 * null annotation matches everything.
 */
package uk.co.elririx.smartforms;

import android.content.Context;

import dalvik.system.DexFile;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;

public class ReflectionManager
{

    public Class[] getClasses(Context context, Class annotationClass)
    {
        ArrayList classes = new ArrayList();

        try
        {
            // Walks every class entry in the app's installed dex file, keeps names containing the
            // app's package name and loads each one. Any exception, such as one class failing to
            // load, ends the scan and the classes found so far are returned.
            String packageCodePath = context.getPackageCodePath();
            DexFile df = new DexFile(packageCodePath);
            for (Enumeration iter = df.entries(); iter.hasMoreElements(); )
            {
                String className = (String) iter.nextElement();
                if (className.contains(context.getPackageName()))
                {
                    Class oneClass = Class.forName(className);
                    if (annotationClass == null || oneClass.isAnnotationPresent(annotationClass))
                    {
                        classes.add(oneClass);
                    }
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return (Class[]) classes.toArray(new Class[classes.size()]);
    }

    public Field[] getFields(Class c, Class annotationClass)
    {
        ArrayList fields = new ArrayList();
        try
        {
            // Class.getFields returns public fields only, inherited ones included.
            Field[] allFields = c.getFields();
            for (Field field : allFields)
            {
                if (annotationClass == null || field.isAnnotationPresent(annotationClass))
                {
                    fields.add(field);
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return (Field[]) fields.toArray(new Field[fields.size()]);
    }
}
