/*
 * Uses reflection to find classes in the app's dex file and public fields of a class, each
 * optionally filtered to those bearing a given annotation. Both methods swallow exceptions, print
 * the stack trace, and return an array of whatever was collected, never null.
 */
package uk.co.elririx.smartforms.utils;

import android.content.Context;

import dalvik.system.DexFile;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;

public class ReflectionManager
{
    // Lists the classes of the app's own package found in its dex file, optionally only those carrying the given annotation
    public Class[] getClasses(Context pContext, Class pAnnotatedBy)
    {
        ArrayList<Class> classList = null;
        try
        {
            // Created first inside the try so a failure mid-scan still returns the classes found
            // before it.
            classList = new ArrayList<>();

            String codePath = pContext.getPackageCodePath();
            DexFile dexFile = new DexFile(codePath);

            Enumeration<String> classNames = dexFile.entries();
            while (classNames.hasMoreElements())
            {
                String className = classNames.nextElement();
                // A substring match, so classes in subpackages, or any name containing the package
                // string, are included.
                if (className.contains(pContext.getPackageName()))
                {
                    // Class.forName loads and initialises the class, running its static
                    // initialisers.
                    Class<?> classInApkFile = Class.forName(className);

                    if (pAnnotatedBy != null)
                    {
                        if (classInApkFile.isAnnotationPresent(pAnnotatedBy))
                        {
                            classList.add(classInApkFile);
                        }
                    }
                    else
                    {
                        classList.add(classInApkFile);
                    }
                }
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return classList.toArray(new Class[classList.size()]);
    }

    public Field[] getFields(Class pClass, Class pAnnotatedBy)
    {
        ArrayList<Field> fieldList = new ArrayList<>();

        try
        {
            // getFields returns only public fields, including inherited ones; a null class throws
            // here and yields an empty array.
            Field[] fields = pClass.getFields();

            for(Field field : fields)
            {
                if(pAnnotatedBy != null)
                {
                    if (field.isAnnotationPresent(pAnnotatedBy)) // the annotation type we are scanning for
                    {
                        fieldList.add(field);
                    }
                }
                else
                {
                    fieldList.add(field);
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return fieldList.toArray(new Field[fieldList.size()]);
    }

}
